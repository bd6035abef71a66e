/*
 * Adds a list of integer votes, serialized under key "v", to the shared opinion fields.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;

public class MultipleChoiceOpinionIf extends BaseOpinionIf {

    @SerializedName("v")
    private ArrayList<Integer> mVote;

    public MultipleChoiceOpinionIf() {
        // Uses the same defaults as the base no-arg constructor, except that creator name becomes
        // "" instead of null. The vote list starts empty.
        super(null, "", "", PollType.YES_NO, new ArrayList<>(), null,
                new ArrayList<>(), "", "", -1, 0, false, false);
        mVote = new ArrayList<>();
    }

    public MultipleChoiceOpinionIf(String topic, String title, String text, PollType pollType, List<String> tags,
                                   BaseMedia media, List<PollOption> pollOptions, String creator, String creatorName, long publishTimestamp,
                                   int commentsCount, boolean isPush, boolean boardActive, List<Integer> vote) {
        super(topic, title, text, pollType, tags, media, pollOptions, creator, creatorName, publishTimestamp, commentsCount, isPush, boardActive);
        // Copies the vote list, so later edits to the caller's list don't reach this object; a
        // null list stays null. setVote, by contrast, stores the given list itself.
        mVote = vote == null ? null : new ArrayList<>(vote);
    }

    public ArrayList<Integer> getVote() {
        return mVote;
    }

    public void setVote(ArrayList<Integer> vote) {
        mVote = vote;
    }
}
