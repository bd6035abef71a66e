/*
 * Holds a pinboard's id, title and tag list. Title and tags can be replaced but the id cannot, and
 * Gson serializes all three under i, t and g.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A pinboard whose notes the users with one of its tags can read.
 */
public class Pinboard {
    @SerializedName("i")
    private String mId;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("g")
    private List<Tag> mTags;

    public Pinboard(String id, String title, List<Tag> tags) {
        mId = id;
        mTitle = title;
        mTags = tags;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public List<Tag> getTags() {
        return mTags;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show through getTags.
     */
    public void setTags(List<Tag> tags) {
        mTags = tags;
    }
}
