/*
 * Adds one media attachment to a chat message, held in a BaseMedia object that Gson serializes
 * under key "m", plus a download status that is not serialized. Both constructors map the message
 * type to a media type and build the BaseMedia from the source, preview and name. The media
 * accessors then read and write through that object.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class MediaMessage extends CommMessage {

    @Expose
    @SerializedName("m")
    private BaseMedia mMedia;

    /**
     * Transient, so this is local state only and is null after Gson deserialization.
     */
    private transient MediaDownloadStatus mDownloadStatus;


    public MediaMessage(MessageType type, String id, String clientId, String userId, String displayName, String topic,
                        long timestamp, String text, String src, byte[] preview, MediaDownloadStatus downloadStatus,
                        String name, MessageStatus status, long userImgTimestamp, String forwardedFrom, String quotedMessageId) {
        super(type, id, clientId, userId, displayName, topic, timestamp, text, status, userImgTimestamp, forwardedFrom, quotedMessageId);

        MediaType mediaType = null;
        // IMAGE, VIDEO and FILE map to their media types; any other message type leaves mediaType
        // null.
        switch (type) {
            case IMAGE:
                mediaType = MediaType.IMAGE;
                break;
            case VIDEO:
                mediaType = MediaType.VIDEO;
                break;
            case FILE:
                mediaType = MediaType.FILE;
                break;
        }
        // Other message types get no BaseMedia, so mMedia stays null. The media accessors below
        // dereference it, so they must only be used on IMAGE, VIDEO or FILE messages.
        if (mediaType != null) {
            mMedia = new BaseMedia(mediaType, src, preview, name);
        }
        mDownloadStatus = downloadStatus;
    }

    public MediaMessage(MessageType type, String id, String clientId, String userId, String displayName, String topic,
                        long timestamp, String text, String src, byte[] preview, MediaDownloadStatus downloadStatus,
                        String name, MessageStatus status, long userImgTimestamp, long updateTimestamp,
                        List<DoneMark> doneMarks, String forwardedFrom, String quotedMessageId) {
        super(type, id, clientId, userId, displayName, topic, timestamp, text, status, userImgTimestamp, updateTimestamp, doneMarks, forwardedFrom, quotedMessageId);

        MediaType mediaType = null;
        // This is the same mapping as in the first constructor, so the two switches must change
        // together if a media type is added.
        switch (type) {
            case IMAGE:
                mediaType = MediaType.IMAGE;
                break;
            case VIDEO:
                mediaType = MediaType.VIDEO;
                break;
            case FILE:
                mediaType = MediaType.FILE;
                break;
        }
        if (mediaType != null) {
            mMedia = new BaseMedia(mediaType, src, preview, name);
        }
        mDownloadStatus = downloadStatus;
    }

    public MediaType getMediaType() {
        return mMedia.getType();
    }

    public String getMediaSrc() {
        return mMedia.getSrc();
    }

    public void setMediaSrc(String src) {
        mMedia.setSrc(src);
    }

    public byte[] getMediaPreview() {
        return mMedia.getPreview();
    }

    public void setMediaPreview(byte[] preview) {
        mMedia.setPreview(preview);
    }

    public String getMediaName() {
        return mMedia.geName();
    }

    public void setMediaName(String name) {
        mMedia.setName(name);
    }

    /**
     * The download status is kept here rather than in BaseMedia, so it works even when mMedia is
     * null.
     */
    public MediaDownloadStatus getDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(MediaDownloadStatus downloadStatus) {
        this.mDownloadStatus = downloadStatus;
    }
}
