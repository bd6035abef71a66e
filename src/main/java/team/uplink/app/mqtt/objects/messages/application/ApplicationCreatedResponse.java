/*
 * Wraps a pushed new application under "a", the key ApplicationsResponse uses for its page, so
 * both are read into the same Application model.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * A new application the server pushes to the users of its tags.
 */
public class ApplicationCreatedResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("a")
    private Application mApplication;

    public ApplicationCreatedResponse(Application value, StatusCode code, long id) {
        // The type is fixed, so only the status code and the request id vary; pushes carry -1.
        super(MessageType.APPLICATION_CREATED, code, id);

        mApplication = value;
    }

    public Application getApplication() {
        return mApplication;
    }
}
