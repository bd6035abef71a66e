/*
 * Carries a form request id under "i" and its state under "s", the same keys
 * UpdateFormRequestMessage sends.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to an UpdateFormRequestMessage (also pushed to the requester): the form request and its
 * new state (int value).
 */
public class UpdateFormRequestResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("i")
    private String mFormRequestId;

    /**
     * The request sends a plain int under "s", while this field reads the same key as a
     * FormRequestState.
     */
    @SerializedName("s")
    private FormRequestState mState;

    public UpdateFormRequestResponse(String formRequestId, FormRequestState state, StatusCode code, long id) {
        // Also used for pushes to the requester, which carry -1 as the request id.
        super(MessageType.UPDATE_FORM_REQUEST, code, id);

        mFormRequestId = formRequestId;
        mState = state;
    }

    public String getFormRequestId() {
        return mFormRequestId;
    }

    public FormRequestState getState() {
        return mState;
    }
}
