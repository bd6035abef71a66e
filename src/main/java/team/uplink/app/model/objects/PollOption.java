package team.uplink.app.model.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One answer of a poll with the number of votes it got. The id is the option's index within its
 * poll, and a vote names the option by this id.
 */
public class PollOption {
    @SerializedName("i")
    private int mId;

    @SerializedName("t")
    private String mText;

    @SerializedName("v")
    private int mVotes;

    public PollOption(int id, String text, int votes) {
        mId = id;
        mText = text;
        mVotes = votes;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public int getVotes() {
        return mVotes;
    }
}
