package team.uplink.app.mqtt.helper;

import android.content.Context;
import android.util.Patterns;

import java.util.UUID;
import java.util.regex.Matcher;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;

/**
 * Helpers for chat messages: new messages of this user, and texts that stand for a message in
 * notifications and quotes.
 */
public class CommMessageHelper {

    /**
     * A new text message of this user, still PENDING. Its id is made here and also sent as the
     * sender id, so the server's copy of it (which carries the sender id back) replaces it.
     *
     * @param text            the text
     * @param topic           the group topic
     * @param quotedMessageId id of the quoted message, or null
     */
    public static CommMessage createNewTextMessage(String text, String topic, String quotedMessageId) {
        String id = createNewMessageId();
        TextMessage message = new TextMessage(id, MyUserManager.getInstance().getClientId(),
                MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), topic,
                System.currentTimeMillis() * 1000, text, MessageStatus.PENDING, System.currentTimeMillis(),
                null, quotedMessageId);
        message.setSenderId(id);
        return message;
    }

    /**
     * A fresh local id for a message sent by this user.
     */
    public static String createNewMessageId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The message as one line of text: its text, or for media an emoji and the kind of media (or
     * the file name).
     *
     * @param context context for the strings; null uses the application's
     */
    public static String getTextRepresentation(Context context, CommMessage message) {
        if (context == null) {
            context = MyApplication.getContext();
        }
        if (message == null || message.getType() == null) {
            return "";
        }
        String text = message.getText() != null ? message.getText() : "";
        switch (message.getType()) {
            case IMAGE:
                return getEmojiByUnicode(0x1F4F7) + " " + (text.length() > 0 ? text : context.getString(R.string.chat_image));
            case VIDEO:
                return getEmojiByUnicode(0x1F3A5) + " " + (text.length() > 0 ? text : context.getString(R.string.chat_video));
            case FILE:
                if (text.length() > 0 || !(message instanceof MediaMessage)) {
                    return getEmojiByUnicode(0x1F4C4) + " " + text;
                }
                String src = ((MediaMessage) message).getMediaSrc();
                return MediaUtils.isAudioFile(src) ? getEmojiByUnicode(0x1F399) + " " + context.getString(R.string.chat_audio)
                        : getEmojiByUnicode(0x1F4C4) + " " + src;
            default:
                return text;
        }
    }

    /**
     * The emoji of a code point, e.g. 0x1F4C4 gives the page emoji.
     */
    public static String getEmojiByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * The first web address in the text, or null when there is none.
     */
    public static String extractFirstLink(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }
}
