/*
 * A video message. Both constructors fix the type to VIDEO, so MediaMessage wraps the source,
 * preview and name in a VIDEO media entry. The two constructors differ only in whether an edit
 * timestamp and done marks are supplied.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import java.util.List;

import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class VideoMessage extends MediaMessage {

    public VideoMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp,
                        String text, String src, byte[] preview, MediaDownloadStatus downloadStatus, String name,
                        MessageStatus status, long userImgTimestamp, String forwardedFrom, String quotedMessageId) {
        // Without edit data, the update timestamp stays 0 and the done marks null.
        super(MessageType.VIDEO, id, clientId, userId, displayName, topic, timestamp, text, src, preview,
                downloadStatus, name, status, userImgTimestamp, forwardedFrom, quotedMessageId);
    }

    public VideoMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp,
                        String text, String src, byte[] preview, MediaDownloadStatus downloadStatus, String name,
                        MessageStatus status, long userImgTimestamp, long updateTimestamp,
                        List<DoneMark> doneMarks, String forwardedFrom, String quotedMessageId) {
        // Forwards the edit timestamp and done marks through MediaMessage to CommMessage, next to
        // the same media fields as the shorter form.
        super(MessageType.VIDEO, id, clientId, userId, displayName, topic, timestamp, text, src, preview,
                downloadStatus, name, status, userImgTimestamp, updateTimestamp, doneMarks, forwardedFrom, quotedMessageId);
    }
}
