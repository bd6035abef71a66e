/*
 * A Gson-mapped form definition: an id, a title, a list of FormValue fields, and string tag,
 * format and peer group values. Equality and hashing use the id, and sorting uses the title.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Form implements Comparable<Form>
{
    @SerializedName("i")
    private String mId;
    @SerializedName("t")
    private String mTitle;
    @SerializedName("v")
    private List<FormValue> mValues;
    @SerializedName("g")
    private String mTag;
    @SerializedName("f")
    private String mFormat;
    @SerializedName("p")
    private String mPeerGroupId;

    public Form(String id, String title, List<FormValue> values, String tag, String format, String peerGroupId)
    {
        mId = id;
        mTitle = title;
        mValues = values;
        mTag = tag;
        mFormat = format;
        mPeerGroupId = peerGroupId;
    }

    public String getId()
    {
        return mId;
    }

    public void setId(String id)
    {
        mId = id;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public List<FormValue> getValues()
    {
        return mValues;
    }

    public void setValues(List<FormValue> values)
    {
        mValues = values;
    }

    public String getTag()
    {
        return mTag;
    }

    public void setTag(String tag)
    {
        mTag = tag;
    }

    public String getFormat()
    {
        return mFormat;
    }

    public void setFormat(String format)
    {
        mFormat = format;
    }

    public String getPeerGroupId()
    {
        return mPeerGroupId;
    }

    public void setPeerGroupId(String peerGroupId)
    {
        mPeerGroupId = peerGroupId;
    }

    @Override
    public int compareTo(Form form)
    {
        // A case-sensitive String comparison, so "Zebra" sorts before "apple". A null title on
        // either side throws.
        return mTitle.compareTo(form.getTitle());
    }

    @Override
    public boolean equals(Object obj)
    {
        // Null and non-Form arguments are never equal.
        if (!(obj instanceof Form)) return false;
        // Compares ids only. Two forms with the same title but different ids are not equal, even
        // though compareTo returns 0 for them.
        return mId.equals(((Form) obj).getId());
    }

    @Override
    public int hashCode()
    {
        // Uses the same single field as equals, so equal forms hash alike. A null id throws here.
        return mId.hashCode();
    }
}
