package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Files a request of a form with the values keyed by the form's field names; answered by a
 * CreateFormRequestResponse.
 */
public class CreateFormRequestMessage extends BaseIdMessage {

    @SerializedName("f")
    private String mFormId;

    @SerializedName("v")
    private JsonObject mValues;

    @SerializedName("u")
    private String mUserId;

    public CreateFormRequestMessage(String formId, JsonObject values, String userId, long id) {
        super(id);

        mFormId = formId;
        mValues = values;
        mUserId = userId;
    }
}
