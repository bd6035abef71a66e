package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.TagType;

/**
 * A tag (department, site or any other label) from the tags table. Tags may form a tree through
 * their parent id. Equality and hash use the id alone.
 */
public class Tag {
    @SerializedName("i")
    private String mId;

    @SerializedName("n")
    private String mName;

    @SerializedName("p")
    private String mParent;

    @SerializedName("y")
    private TagType mTagType;

    public Tag(String id, String name, String parent, TagType tagType) {
        mId = id;
        mName = name;
        mParent = parent;
        mTagType = tagType;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getParent() {
        return mParent;
    }

    public TagType getTagType() {
        return mTagType;
    }

    /**
     * Tags with the same id are equal; a tag without an id equals only a tag without one.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tag)) {
            return false;
        }
        String id = ((Tag) o).getId();
        return mId == null ? id == null : mId.equals(id);
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }
}
