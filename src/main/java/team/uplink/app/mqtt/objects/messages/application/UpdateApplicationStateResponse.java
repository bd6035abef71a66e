/*
 * Reports the result of a state change, typed UPDATE_APPLICATION_STATE, naming the application by
 * its topic under "p" as ApplicationDeletedResponse does.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to an UpdateApplicationStateMessage: the application's topic and its state now.
 */
public class UpdateApplicationStateResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("p")
    private String mTopic;

    /**
     * Unlike the request, which sends only a state id under "s", this carries the whole
     * ApplicationState under "z".
     */
    @SerializedName("z")
    private ApplicationState mState;

    public UpdateApplicationStateResponse(String topic, ApplicationState state, StatusCode code, long id) {
        // The id is the one the UpdateApplicationStateMessage sent, which lets the caller match
        // the answer to its request.
        super(MessageType.UPDATE_APPLICATION_STATE, code, id);

        mTopic = topic;
        mState = state;
    }

    public String getTopic() {
        return mTopic;
    }

    public ApplicationState getState() {
        return mState;
    }
}
