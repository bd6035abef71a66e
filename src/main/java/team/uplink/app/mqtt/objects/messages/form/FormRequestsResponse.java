package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response (MY_FORM_REQUESTS or ALL_FORM_REQUESTS) with form requests: the ones the user filed, or
 * the ones filed to the forms the user handles.
 */
public class FormRequestsResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("r")
    private List<FormRequest> mFormRequests;

    public FormRequestsResponse(MessageType type, List<FormRequest> formRequests, StatusCode code, long id) {
        super(type, code, id);

        mFormRequests = formRequests;
    }
}
