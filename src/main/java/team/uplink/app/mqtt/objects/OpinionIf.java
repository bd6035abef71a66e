/*
 * Adds a single integer vote, serialized under key "v", to the shared opinion fields.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;

public class OpinionIf extends BaseOpinionIf {

    @SerializedName("v")
    private int mVote;

    public OpinionIf() {
        // Gives the same defaults as MultipleChoiceOpinionIf's no-arg constructor: empty strings
        // and lists, YES_NO and timestamp -1. The vote starts at -1.
        super(null, "", "", PollType.YES_NO, new ArrayList<>(), null,
                new ArrayList<>(), "", "", -1, 0, false, false);
        mVote = -1;
    }

    public OpinionIf(String topic, String title, String text, PollType pollType, List<String> tags, BaseMedia media,
                     List<PollOption> pollOptions, String creator, String creatorName, long publishTimestamp, int commentsCount,
                     boolean isPush, boolean boardActive, int vote) {
        super(topic, title, text, pollType, tags, media, pollOptions, creator, creatorName, publishTimestamp, commentsCount, isPush, boardActive);
        // The vote is an int, so it cannot be null, and no range check is applied.
        mVote = vote;
    }

    public int getVote() {
        return mVote;
    }

    public void setVote(int vote) {
        mVote = vote;
    }
}
