/*
 * Extends BaseOpinion with one extra Gson-mapped value, the vote under key "v"; every other value
 * is handed unchanged to the superclass constructor.
 */
package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

public class Opinion extends BaseOpinion {
    @SerializedName("v")
    private int mVote;

    public Opinion(String topic, String title, String text, PollType type, List<Tag> tags, BaseMedia media, List<PollOption> pollOptions, String creator, String creatorName, long timestamp, int readCount, boolean isPush, boolean boardActive, long creatorImageTimestamp, int vote, MediaDownloadStatus mediaDownloadStatus) {
        super(topic, title, text, type, tags, media, pollOptions, creator, creatorName, timestamp, readCount, isPush, boardActive, creatorImageTimestamp, mediaDownloadStatus);
        mVote = vote;
    }

    /**
     * Builds a blank instance: null topic, empty strings and lists, YES_NO type, timestamp -1,
     * vote -1 and NOT_DOWNLOADED, with the current time passed as the creator image timestamp.
     */
    public Opinion() {
        super(null, "", "", PollType.YES_NO, new ArrayList<>(), null, new ArrayList<>(), "", "", -1L, 0, false, false, System.currentTimeMillis(), MediaDownloadStatus.NOT_DOWNLOADED);
        mVote = -1;
    }

    public int getVote() {
        return mVote;
    }

    public void setVote(int vote) {
        mVote = vote;
    }
}
