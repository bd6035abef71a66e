/*
 * Carries vote results for several polls as a Gson-serialized response. The constructor fixes the
 * type to OPINION_RESULTS and passes code and id on.
 */
package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;

/**
 * Response to a GetOpinionResultsMessage: the poll options with their counts of each poll.
 */
public class OpinionResultsResponse extends ResponseWithStatusCodeAndIdMessage {

    /**
     * Holds one OpinionResult per entry under key "r". The list is kept as passed and the getter
     * returns it without a copy.
     */
    @SerializedName("r")
    private List<OpinionResult> mResults;

    public OpinionResultsResponse(List<OpinionResult> results, StatusCode code, long id) {
        super(MessageType.OPINION_RESULTS, code, id);

        mResults = results;
    }

    public List<OpinionResult> getResults() {
        return mResults;
    }
}
