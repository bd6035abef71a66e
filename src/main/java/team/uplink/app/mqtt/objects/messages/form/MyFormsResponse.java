package team.uplink.app.mqtt.objects.messages.form;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to the request of the user's forms: the ids of the forms the user may file.
 */
public class MyFormsResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("f")
    private List<String> mFormIds;

    public MyFormsResponse(List<String> formIds, StatusCode code, long id) {
        super(MessageType.MY_FORMS, code, id);

        mFormIds = formIds;
    }

    public List<String> getFormIds() {
        return mFormIds;
    }
}
