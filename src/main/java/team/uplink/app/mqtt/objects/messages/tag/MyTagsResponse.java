package team.uplink.app.mqtt.objects.messages.tag;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to the my tags request: the ids of the tags the user holds.
 */
public class MyTagsResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("g")
    private List<String> mTagIds;

    public MyTagsResponse(List<String> tagIds, StatusCode code, long id) {
        super(MessageType.MY_TAGS, code, id);

        mTagIds = tagIds;
    }

    public List<String> getTagIds() {
        return mTagIds;
    }
}
