package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to the my groups request: every group the user is a member of (of a peer group, the
 * user's own member topic).
 */
public class GroupsResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("g")
    private List<GroupIf> mGroups;

    public GroupsResponse(List<GroupIf> groups, StatusCode code, long id) {
        super(MessageType.GROUPS, code, id);

        mGroups = groups;
    }

    public List<GroupIf> getGroups() {
        return mGroups;
    }
}
