/*
 * Answers a CreateFormRequestMessage with the new form request id under "i", typed
 * CREATE_FORM_REQUEST.
 */
package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a CreateFormRequestMessage: the id of the new form request.
 */
public class CreateFormRequestResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * This is the id that UpdateFormRequestMessage and UpdateFormRequestResponse later carry under
     * "i" to name the request.
     */
    @SerializedName("i")
    private String mFormRequestId;

    public CreateFormRequestResponse(String formRequestId, StatusCode code, long id) {
        super(MessageType.CREATE_FORM_REQUEST, code, id);

        mFormRequestId = formRequestId;
    }

    public String getFormRequestId() {
        return mFormRequestId;
    }
}
