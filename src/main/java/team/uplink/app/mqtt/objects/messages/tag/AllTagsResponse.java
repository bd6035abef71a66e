/*
 * Returns a list of tags as a Gson-serialized response. The constructor fixes the type to ALL_TAGS
 * and passes code and id to the base.
 */
package team.uplink.app.mqtt.objects.messages.tag;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.Tag;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to the all tags request: every tag of the company.
 */
public class AllTagsResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Uses key "g", the key the news and poll requests use for their lists of tag names.
     */
    @SerializedName("g")
    private List<Tag> mTags;

    public AllTagsResponse(List<Tag> tags, StatusCode code, long id) {
        super(MessageType.ALL_TAGS, code, id);

        mTags = tags;
    }

    public List<Tag> getTags() {
        return mTags;
    }
}
