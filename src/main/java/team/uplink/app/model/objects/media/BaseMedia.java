/*
 * Holds one media item for Gson. Its type, source string and preview bytes are exposed under
 * one-letter JSON keys, while the transient name stays out of JSON.
 */
package team.uplink.app.model.objects.media;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.MediaType;

public class BaseMedia {

    @SerializedName("t")
    @Expose
    private MediaType mType;
    @SerializedName("s")
    @Expose
    private String mSrc;
    @SerializedName("p")
    @Expose
    private byte[] mPreview;
    private transient String mName;

    /**
     * Starts as an image with empty source, preview and name, so each getter returns a non-null
     * value until a setter changes it.
     */
    public BaseMedia() {
        this.mType = MediaType.IMAGE;
        this.mSrc = "";
        this.mPreview = new byte[0];
        this.mName = "";
    }

    /**
     * Stores the arguments as given, including nulls; the preview array is kept by reference, not
     * copied.
     */
    public BaseMedia(MediaType type, String src, byte[] preview, String name){
        setType(type);
        mSrc = src;
        mPreview = preview;
        mName = name;
    }

    public MediaType getType() {
        return mType;
    }

    private void setType(MediaType type) {
        mType = type;
    }

    public String getSrc() {
        return mSrc;
    }

    public void setSrc(String src) {
        mSrc = src;
    }

    /**
     * Returns the stored array itself, so writes by the caller change this object's preview.
     */
    public byte[] getPreview() {
        return mPreview;
    }

    public void setPreview(byte[] preview) {
        mPreview = preview;
    }

    public String geName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
