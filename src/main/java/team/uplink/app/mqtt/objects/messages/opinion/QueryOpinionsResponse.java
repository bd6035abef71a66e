/*
 * Returns the polls a search found as a Gson-serialized response, with the constructor fixing the
 * type to QUERY_OPINIONS.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a QueryOpinionsMessage: the polls found, each with the user's vote.
 */
public class QueryOpinionsResponse extends ResponseWithStatusCodeAndIdMessage {

    @SerializedName("o")
    private List<BaseOpinionIf> mOpinions;

    public QueryOpinionsResponse(List<BaseOpinionIf> opinions, StatusCode code, long id) {
        // The other poll list responses carry the same kind of list under key "o", so this type is
        // all that separates this message from them.
        super(MessageType.QUERY_OPINIONS, code, id);

        mOpinions = opinions;
    }

    public List<BaseOpinionIf> getOpinions() {
        return mOpinions;
    }
}
