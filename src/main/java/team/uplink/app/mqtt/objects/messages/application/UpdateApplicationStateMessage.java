/*
 * Sends the application's topic under "p" and the chosen state id under "s", plus the request id
 * "ri" from BaseIdMessage.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Gives an application a new state; answered by an UpdateApplicationStateResponse.
 */
public class UpdateApplicationStateMessage extends BaseIdMessage {

    @SerializedName("p")
    private String mTopic;

    /**
     * Only the id travels; the response returns the full state under "z".
     */
    @SerializedName("s")
    private String mStateId;

    public UpdateApplicationStateMessage(String topic, String stateId, long id) {
        super(id);

        mTopic = topic;
        mStateId = stateId;
    }
}
