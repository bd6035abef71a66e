package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Reports a user for what they wrote in a topic; answered by a response of type REPORT_USER.
 */
public class ReportUserMessage extends BaseIdMessage {

    @SerializedName("u")
    private String mUserId;

    @SerializedName("p")
    private String mTopic;

    @SerializedName("c")
    private UserCrime mCrime;

    public ReportUserMessage(String userId, String topic, UserCrime crime, long id) {
        super(id);

        mUserId = userId;
        mTopic = topic;
        mCrime = crime;
    }
}
