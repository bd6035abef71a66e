/*
 * A file message whose media MediaMessage builds as a FILE entry. The short constructor has no
 * source argument and reuses the text as the media source. The long one takes its own source and
 * also carries the edit time and done marks.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import java.util.List;

import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class DataMessage extends MediaMessage {

    public DataMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp,
                       String text, byte[] preview, MediaDownloadStatus downloadStatus, String name,
                       MessageStatus status, long userImgTimestamp, String forwardedFrom, String quotedMessageId) {
        // The text argument appears twice: once as the message text and once as the media source
        // given to BaseMedia.
        super(MessageType.FILE, id, clientId, userId, displayName, topic, timestamp, text, text, preview,
                downloadStatus, name, status, userImgTimestamp, forwardedFrom, quotedMessageId);
    }

    public DataMessage(String id, String clientId, String userId, String displayName, String topic, long timestamp,
                       String text, String src, byte[] preview, MediaDownloadStatus downloadStatus, String name,
                       MessageStatus status, long userImgTimestamp, long updateTimestamp, List<DoneMark> doneMarks,
                       String forwardedFrom, String quotedMessageId) {
        // Here src is a separate argument, so the text and the source can differ.
        super(MessageType.FILE, id, clientId, userId, displayName, topic, timestamp, text, src, preview,
                downloadStatus, name, status, userImgTimestamp, updateTimestamp, doneMarks, forwardedFrom, quotedMessageId);
    }
}
