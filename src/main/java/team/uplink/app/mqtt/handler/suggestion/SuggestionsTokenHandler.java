package team.uplink.app.mqtt.handler.suggestion;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Gets the type of the request the suggestions token was fetched for.
 */
public interface SuggestionsTokenHandler {
    void handleSuggestionsToken(MessageType type);
}
