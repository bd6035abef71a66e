package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Asks for the current vote counts of the polls with the given topics; answered by an
 * OpinionResultsResponse.
 */
public class GetOpinionResultsMessage {

    @SerializedName("p")
    private List<String> mTopics;

    public GetOpinionResultsMessage(List<String> topics) {
        mTopics = topics;
    }
}
