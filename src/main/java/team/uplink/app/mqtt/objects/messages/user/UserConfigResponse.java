package team.uplink.app.mqtt.objects.messages.user;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.CustomLink;
import team.uplink.app.mqtt.objects.OfficeTimeIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a UserConfigMessage: the parts asked for that the server holds; the others are
 * absent (null).
 */
public class UserConfigResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("o")
    private OfficeTimeIf mOfficeTime;

    @SerializedName("l")
    private List<CustomLink> mCustomLinks;

    public UserConfigResponse(OfficeTimeIf officeTime, List<CustomLink> customLinks, StatusCode code, long id) {
        super(MessageType.USER_CONFIG, code, id);

        mOfficeTime = officeTime;
        mCustomLinks = customLinks;
    }

    public OfficeTimeIf getOfficeTime() {
        return mOfficeTime;
    }

    public List<CustomLink> getCustomLinks() {
        return mCustomLinks;
    }
}
