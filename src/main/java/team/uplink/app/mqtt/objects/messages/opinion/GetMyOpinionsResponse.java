/*
 * Lists the polls the user created in a Gson-serialized response whose type the constructor fixes
 * to MY_OPINIONS.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a GetMyOpinionsMessage: the polls the user created.
 */
public class GetMyOpinionsResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Serialized under key "o", the same key that OpinionsResponse, QueryOpinionsResponse and
     * SpecificOpinionsResponse use for their poll lists.
     */
    @SerializedName("o")
    private List<BaseOpinionIf> mOpinions;

    public GetMyOpinionsResponse(List<BaseOpinionIf> opinions, StatusCode code, long id) {
        super(MessageType.MY_OPINIONS, code, id);

        mOpinions = opinions;
    }

    public List<BaseOpinionIf> getOpinions() {
        return mOpinions;
    }
}
