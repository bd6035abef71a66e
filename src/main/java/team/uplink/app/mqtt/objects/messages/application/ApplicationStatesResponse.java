/*
 * Carries the ApplicationState list under "s", typed GET_APPLICATION_STATES, with the status code
 * and the echoed request id from the base class.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to the application states request: every state an application can have, in order.
 */
public class ApplicationStatesResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Same key "s" as the state filter of GetApplicationsMessage, but here it holds whole state
     * objects rather than ids.
     */
    @SerializedName("s")
    private List<ApplicationState> mStates;

    public ApplicationStatesResponse(List<ApplicationState> states, StatusCode code, long id) {
        super(MessageType.GET_APPLICATION_STATES, code, id);

        mStates = states;
    }

    /**
     * Returns the held list itself, so changes made by the caller show in this response.
     */
    public List<ApplicationState> getStates() {
        return mStates;
    }
}
