/*
 * An image message. Both constructors fix the type to IMAGE, so MediaMessage wraps the source,
 * preview and name in an IMAGE media entry. The second constructor adds the edit timestamp and
 * done marks that every CommMessage can carry.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import java.util.List;

import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class ImageMessage extends MediaMessage {

    public ImageMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp,
                        String text, String src, byte[] preview, MediaDownloadStatus downloadStatus, String name,
                        MessageStatus status, long userImgTimestamp, String forwardedFrom, String quotedMessageId) {
        // Leaves the update timestamp at 0 and the done marks null, as the shorter CommMessage
        // constructor does.
        super(MessageType.IMAGE, id, clientId, userId, displayName, topic, timestamp, text, src, preview,
                downloadStatus, name, status, userImgTimestamp, forwardedFrom, quotedMessageId);
    }

    public ImageMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp,
                        String text, String src, byte[] preview, MediaDownloadStatus downloadStatus, String name,
                        MessageStatus status, long userImgTimestamp, long updateTimestamp, List<DoneMark> doneMarks,
                        String forwardedFrom, String quotedMessageId) {
        // Passes the edit data through MediaMessage's longer constructor, which forwards it to
        // CommMessage.
        super(MessageType.IMAGE, id, clientId, userId, displayName, topic, timestamp, text, src, preview,
                downloadStatus, name, status, userImgTimestamp, updateTimestamp, doneMarks, forwardedFrom, quotedMessageId);
    }
}
