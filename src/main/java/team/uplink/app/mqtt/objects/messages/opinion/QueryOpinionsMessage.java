package team.uplink.app.mqtt.objects.messages.opinion;

import com.google.gson.annotations.SerializedName;

import team.uplink.app.mqtt.objects.messages.BaseIdMessage;

/**
 * Searches the polls for a word, at most limit of the latest; answered by a
 * QueryOpinionsResponse.
 */
public class QueryOpinionsMessage extends BaseIdMessage {

    @SerializedName("h")
    private String mWord;

    @SerializedName("n")
    private int mLimit;

    public QueryOpinionsMessage(long id, String word, int limit) {
        super(id);

        mWord = word;
        mLimit = limit;
    }
}
