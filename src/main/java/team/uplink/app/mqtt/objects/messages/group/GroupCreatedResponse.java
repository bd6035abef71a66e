/*
 * Wraps one group in a Gson-serialized response whose constructor fixes the type to CREATE_GROUP
 * and passes the status code and id to the base.
 */
package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Sent to every member when a group was created (type CREATE_GROUP): the new group.
 */
public class GroupCreatedResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Serialized under JSON key "g". The other side reads this key, not the field name.
     */
    @SerializedName("g")
    private GroupIf mGroup;

    public GroupCreatedResponse(GroupIf group, StatusCode code, long id) {
        super(MessageType.CREATE_GROUP, code, id);

        mGroup = group;
    }

    public GroupIf getGroup() {
        return mGroup;
    }
}
