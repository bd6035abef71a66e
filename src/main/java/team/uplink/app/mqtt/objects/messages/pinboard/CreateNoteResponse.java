/*
 * Describes one pinned note in a response whose constructor fixes the type to CREATE_NOTE. Seven
 * note fields sit beside the status code and id, each under a one-letter JSON key, and the getters
 * hand them back as stored.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/**
 * Sent (type CREATE_NOTE) when a note was pinned: the note with its message, author and times
 * (microseconds), under the keys Note uses.
 */
public class CreateNoteResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("i")
    private String mNoteId;

    @SerializedName("m")
    private CommMessage mMsg;

    /**
     * Holds the creation time under key "y", the key the news and poll requests use for their
     * timestamps.
     */
    @SerializedName("y")
    private long mTimestamp;

    /**
     * Key "e" matches the expiry field of CreateNoteMessage, so the time sent when pinning comes
     * back under the same JSON name.
     */
    @SerializedName("e")
    private long mExpirationTimestamp;

    @SerializedName("b")
    private String mPinboardId;

    @SerializedName("u")
    private String mUserId;

    @SerializedName("d")
    private String mDisplayName;

    /**
     * The arguments run in a different order from the keys. The constructor passes statusCode and
     * id to the base and stores the rest with no checks.
     */
    public CreateNoteResponse(String noteId, CommMessage msg, long timestamp, long expirationTimestamp, String pinboardId,
                              String userId, String displayName, StatusCode statusCode, long id) {
        super(MessageType.CREATE_NOTE, statusCode, id);
        mNoteId = noteId;
        mMsg = msg;
        mTimestamp = timestamp;
        mExpirationTimestamp = expirationTimestamp;
        mPinboardId = pinboardId;
        mUserId = userId;
        mDisplayName = displayName;
    }

    public String getNoteId() {
        return mNoteId;
    }

    public CommMessage getMsg() {
        return mMsg;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getExpirationTimestamp() {
        return mExpirationTimestamp;
    }

    public String getPinboardId() {
        return mPinboardId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
