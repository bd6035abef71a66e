/*
 * Returns a list of pinboards as a Gson-serialized response. The constructor fixes the type to
 * MY_PINBOARDS and hands code and id to the base.
 */
package team.uplink.app.mqtt.objects.messages.pinboard;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.PinboardIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to the my pinboards request: the pinboards of the user's tags.
 */
public class MyPinboardsResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Uses key "b", the key the other pinboard messages use for a single pinboard id.
     */
    @SerializedName("b")
    private List<PinboardIf> mPinboards;

    public MyPinboardsResponse(List<PinboardIf> pinboards, StatusCode code, long id) {
        super(MessageType.MY_PINBOARDS, code, id);

        mPinboards = pinboards;
    }

    public List<PinboardIf> getPinboards() {
        return mPinboards;
    }
}
