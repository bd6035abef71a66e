package team.uplink.app.mqtt.objects.messages.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Creates a group of the members (user ids); the server makes its topic and sends every member a
 * GroupCreatedResponse.
 */
public class CreateGroupMessage extends BaseIdMessage {

    @SerializedName("t")
    private String mTitle;

    @SerializedName("m")
    private List<String> mMembers;

    @SerializedName("ty")
    private GroupType mGroupType;

    @SerializedName("g")
    private String mTag;

    public CreateGroupMessage(String title, List<String> members, GroupType groupType, String tag, long id) {
        super(id);

        mTitle = title;
        mMembers = members;
        mGroupType = groupType;
        mTag = tag;
    }
}
