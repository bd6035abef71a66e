package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Form;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to the request of all forms: every form of the company with its fields.
 */
public class AllFormsResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("f")
    private List<Form> mForms;

    public AllFormsResponse(List<Form> forms, StatusCode code, long id) {
        super(MessageType.ALL_FORMS, code, id);

        mForms = forms;
    }

    public List<Form> getForms() {
        return mForms;
    }
}
