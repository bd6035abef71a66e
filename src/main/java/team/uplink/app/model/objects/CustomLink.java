package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.CustomLinkType;

/**
 * A link the company configured for the overview (a web page, an app, a mail address or a phone
 * number, given in param). The tags are kept as the text they come in; null means for everyone.
 */
public class CustomLink {
    @SerializedName("i")
    private String mId;

    @SerializedName("y")
    private CustomLinkType mType;

    @SerializedName("t")
    private String mTitle;

    @SerializedName("p")
    private String mParam;

    @SerializedName("g")
    private String mTags;

    public CustomLink(String id, CustomLinkType type, String title, String param, String tags) {
        mId = id;
        mType = type;
        mTitle = title;
        mParam = param;
        mTags = tags;
    }

    public String getId() {
        return mId;
    }

    public CustomLinkType getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getParam() {
        return mParam;
    }

    public String getTags() {
        return mTags;
    }
}
