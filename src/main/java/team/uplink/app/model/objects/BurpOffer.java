/*
 * Value holder with no setters: the constructor stores all five values and the getters hand them
 * back unchanged, with no checks or computation.
 */
package team.uplink.app.model.objects;

/**
 * One client's offer for a topic at a timestamp, as stored in the burp_offers table.
 */
public class BurpOffer {
    private String mTopic;
    private long mTimestamp;
    private int mCount;
    private String mClientId;
    private String mUserId;

    /**
     * Every argument is stored as given, so a null topic, clientId or userId reaches the getters
     * as null.
     */
    public BurpOffer(String topic, long timestamp, int count, String clientId, String userId) {
        mTopic = topic;
        mTimestamp = timestamp;
        mCount = count;
        mClientId = clientId;
        mUserId = userId;
    }

    public String getTopic() {
        return mTopic;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getCount() {
        return mCount;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getUserId() {
        return mUserId;
    }
}
