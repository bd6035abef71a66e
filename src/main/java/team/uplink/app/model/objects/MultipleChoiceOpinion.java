/*
 * A poll opinion that also carries the user's chosen option indexes under the JSON key "v". All
 * other state and behaviour come from BaseOpinion.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

public class MultipleChoiceOpinion extends BaseOpinion
{
    /**
     * Gson rejects a subclass field whose serialized name matches one in the superclass, so this
     * key must differ from every key in BaseOpinion.
     */
    @SerializedName("v")
    private ArrayList<Integer> mVote;

    public MultipleChoiceOpinion(String topic, String title, String text, PollType pollType, List<Tag> tags, BaseMedia media, List<PollOption> pollOptions,
                                 String creator, String creatorName, long publishTimestamp, int commentsCount, boolean isPush, boolean boardActive, long creatorImageTimestamp, ArrayList<Integer> vote, MediaDownloadStatus mediaDownloadStatus)
    {
        super(topic, title, text, pollType, tags, media, pollOptions, creator, creatorName, publishTimestamp, commentsCount, isPush, boardActive, creatorImageTimestamp, mediaDownloadStatus);
        mVote = vote;
    }

    public MultipleChoiceOpinion()
    {
        // Matches BaseOpinion's defaults, including PollType.YES_NO, so isMultipleChoice returns
        // false until setPollType is called. Unlike the base no-arg constructor, this one sets the
        // creator name to "" instead of null.
        super(null, "", "", PollType.YES_NO, new ArrayList<>(), null, new ArrayList<>(), "", "", -1, 0,
                false, false, System.currentTimeMillis(), MediaDownloadStatus.NOT_DOWNLOADED);
        mVote = new ArrayList<>();
    }

    public ArrayList<Integer> getVote()
    {
        return mVote;
    }

    public void setVote(ArrayList<Integer> vote)
    {
        mVote = vote;
    }
}
