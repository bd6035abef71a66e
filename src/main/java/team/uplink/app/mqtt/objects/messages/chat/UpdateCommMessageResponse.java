/*
 * Carries the result of a chat message update: the message id, its done marks, an update timestamp
 * and the new text, plus a status code and request id held by the parent. Gson maps each field to
 * a one-letter key, and the keys "i", "q", "a" and "t" match the ones CommMessage uses for the
 * same data.
 */
package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

public class UpdateCommMessageResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("i")
    private String mMessageId;

    @SerializedName("q")
    private List<DoneMark> mDoneMarks;

    @SerializedName("a")
    private long mTimestamp;

    @SerializedName("t")
    private String mText;

    public UpdateCommMessageResponse(String messageId, List<DoneMark> doneMarks,
                                     long timestamp, String text, StatusCode code, long id) {
        // The type is fixed to MESSAGE_UPDATED here, so callers choose only the status code and
        // id.
        super(MessageType.MESSAGE_UPDATED, code, id);

        mMessageId = messageId;
        mDoneMarks = doneMarks;
        mTimestamp = timestamp;
        mText = text;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String mMessageId) {
        this.mMessageId = mMessageId;
    }

    public List<DoneMark> getDoneMarks() {
        return mDoneMarks;
    }

    public void setDoneMarks(List<DoneMark> mDoneMarks) {
        this.mDoneMarks = mDoneMarks;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
    }
}
