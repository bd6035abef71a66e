/*
 * Builds a typing indicator whose id is the negated current millis, e.g. "-1700000000000", with
 * all other fields null or -1.
 */
package team.uplink.app.mqtt.objects.messages.communication;

import team.uplink.app.mqtt.objects.enums.MessageType;

public class TypingChatMessage extends CommMessage {

    public TypingChatMessage() {
        super(MessageType.TYPING,  String.valueOf(-System.currentTimeMillis()), null,
                null, null, null, -1, null,
                null, -1, null, null);
    }
}
