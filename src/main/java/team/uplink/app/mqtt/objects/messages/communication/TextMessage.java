/*
 * A plain text message. Both constructors fix the type to TEXT and hand every other field to
 * CommMessage without adding any of their own.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import java.util.List;

import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class TextMessage extends CommMessage {

    public TextMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp,
                       String text, MessageStatus status, long userImgTimestamp, String forwardedFrom, String quotedMessageId) {
        // With this form the update timestamp stays 0 and the done marks stay null.
        super(MessageType.TEXT, id, clientId, userId, displayName, topic, timestamp, text, status, userImgTimestamp, forwardedFrom, quotedMessageId);
    }

    public TextMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp,
                       String text, MessageStatus status, long userImgTimestamp, long updateTimestamp,
                       List<DoneMark> doneMarks, String forwardedFrom, String quotedMessageId) {
        // This form restores an edited message's update timestamp and done marks.
        super(MessageType.TEXT, id, clientId, userId, displayName, topic, timestamp, text, status, userImgTimestamp, updateTimestamp, doneMarks, forwardedFrom, quotedMessageId);
    }
}
