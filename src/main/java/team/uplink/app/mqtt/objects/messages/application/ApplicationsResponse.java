/*
 * Holds one page of applications under "a", typed APPLICATIONS, with the status code and the id
 * the base class adds.
 */
package team.uplink.app.mqtt.objects.messages.application;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a GetApplicationsMessage: a page of applications, newest first.
 */
public class ApplicationsResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Same key "a" that ApplicationCreatedResponse uses for one pushed application, so both read
     * the same Application model.
     */
    @SerializedName("a")
    private List<Application> mApplications;

    public ApplicationsResponse(List<Application> applications, StatusCode code, long id) {
        super(MessageType.APPLICATIONS, code, id);

        mApplications = applications;
    }

    /**
     * Returns the held list itself rather than a copy.
     */
    public List<Application> getApplications() {
        return mApplications;
    }
}
