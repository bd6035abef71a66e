package team.uplink.app.mqtt.handler.suggestion;

/**
 * Gets the id of a suggestion that was just created.
 */
public interface SuggestionCreatedHandler {
    void handleSuggestionCreated(String suggestionId);
}
