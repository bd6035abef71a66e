/*
 * Builds ADMIN messages that report an action on an object, adding the action type and object id
 * to the common message fields. The static factories make each id by joining a millisecond value
 * from nextIdMillis with the topic and receiver client id. They differ only in the message
 * timestamp they set. One counter is shared by all factories and threads, so the millisecond part
 * of each new id rises strictly.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class AdminCommMessage extends CommMessage {

    @Expose
    @SerializedName("y")
    private AdminMessageType mAdminMessageType;

    @Expose
    @SerializedName("o")
    private String mObjectId;

    /**
     * Last millisecond value given out for an id. It is changed only through compareAndSet.
     */
    private static final AtomicLong sLastIdMillis = new AtomicLong();

    /**
     * Returns the current time, or one past the last value given out if the clock has not moved
     * beyond it. With last at 1000 and now at 1000 it returns 1001; with now at 1005 it returns
     * 1005.
     */
    private static long nextIdMillis() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = sLastIdMillis.get();
            long next = Math.max(now, last + 1);
            // If another thread moved the counter after the read, the swap fails and the loop
            // retries against the new last value, so two threads never get the same number.
            if (sLastIdMillis.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    public AdminCommMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp,
                            String text, MessageStatus status, long userImgTimestamp,
                            AdminMessageType adminMessageType, String objectId) {
        // Forwarded-from and quoted id are null, and the update timestamp and done marks keep
        // their defaults of 0 and null.
        super(MessageType.ADMIN, id, clientId, userId, displayName, topic, timestamp, text, status,
                userImgTimestamp, null, null);

        mAdminMessageType = adminMessageType;
        mObjectId = objectId;
    }

    public AdminCommMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp,
                            String text, MessageStatus status, long userImgTimestamp, AdminMessageType adminMessageType,
                            String objectId, long updateTimestamp, List<DoneMark> doneMarks) {
        // This form also restores the update timestamp and done marks, again with no forward or
        // quote.
        super(MessageType.ADMIN, id, clientId, userId, displayName, topic, timestamp, text, status,
                userImgTimestamp, updateTimestamp, doneMarks, null, null);

        mAdminMessageType = adminMessageType;
        mObjectId = objectId;
    }

    /**
     * The id joins the current millis, the topic and the receiver client id as text. For example,
     * 1700000000000, "t1" and "c9" give "1700000000000t1c9". A call in a millisecond already used
     * for an id takes the next unused millis value, so ids made in this process stay distinct.
     */
    public static AdminCommMessage createNewMessage(String topic, String receiverClientId, String creatorPhone,
                                                    String objectName, String msg, MessageStatus status,
                                                    long userImgTimestamp, AdminMessageType type, String objectId) {
        // The receiver id becomes the client id, the creator phone the user id and the object name
        // the display name. The timestamp is the current millis times 1000 and is read apart from
        // the id's millis value, so the two may differ.
        return new AdminCommMessage(String.valueOf(nextIdMillis() + topic + receiverClientId),
                receiverClientId, creatorPhone, objectName, topic, System.currentTimeMillis()*1000,
                msg, status, userImgTimestamp, type, objectId);
    }

    /**
     * Same as createNewMessage except that the timestamp is -1 instead of a clock value.
     */
    public static AdminCommMessage createNewGroupCreatedMessage(String topic, String receiverClientId, String creatorPhone,
                                                                String objectName, String msg, MessageStatus status,
                                                                long userImgTimestamp, AdminMessageType type, String objectId) {
        return new AdminCommMessage(String.valueOf(nextIdMillis() + topic + receiverClientId),
                receiverClientId, creatorPhone, objectName, topic, -1, msg, status, userImgTimestamp, type, objectId);
    }

    /**
     * Stores the caller's timestamp unchanged, with no times-1000 scaling.
     */
    public static AdminCommMessage createNewMessage(String topic, String receiverClientId, String creatorPhone,
                                                    String objectName, long timestamp, String msg, MessageStatus status,
                                                    long userImgTimestamp, AdminMessageType type, String objectId) {
        return new AdminCommMessage(String.valueOf(nextIdMillis() + topic + receiverClientId),
                receiverClientId, creatorPhone, objectName, topic, timestamp, msg, status, userImgTimestamp, type, objectId);
    }

    public AdminMessageType getAdminMessageType() {
        return mAdminMessageType;
    }

    public void setAdminMessageType(AdminMessageType mAdminMessageType) {
        this.mAdminMessageType = mAdminMessageType;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String mObjectId) {
        this.mObjectId = mObjectId;
    }
}
