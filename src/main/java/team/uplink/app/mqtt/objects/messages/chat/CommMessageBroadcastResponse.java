package team.uplink.app.mqtt.objects.messages.chat;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;
import team.uplink.app.mqtt.objects.wrapper.CommMessageWrapper;

/**
 * A message sent to several groups at once. With user ids, the topic is a peer group and the
 * message went to the member topic of each listed user; without, it went to the topic itself.
 */
public class CommMessageBroadcastResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    @SerializedName("l")
    private ArrayList<String> mUserIds;

    @SerializedName("w")
    private CommMessageWrapper mMessageWrapper;

    public CommMessageBroadcastResponse(String topic, ArrayList<String> userIds, CommMessageWrapper messageWrapper,
                                        StatusCode code, long id) {
        super(MessageType.MESSAGE_BROADCAST, code, id);

        mTopic = topic;
        mUserIds = userIds;
        mMessageWrapper = messageWrapper;
    }

    public String getTopic() {
        return mTopic;
    }

    public ArrayList<String> getUserIds() {
        return mUserIds;
    }

    public CommMessageWrapper getMessageWrapper() {
        return mMessageWrapper;
    }
}
