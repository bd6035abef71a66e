package team.uplink.app.mqtt.handler.suggestion;

import java.util.List;

import team.uplink.app.model.objects.Suggestion;

/**
 * Gets the suggestions of the current user.
 */
public interface MySuggestionsHandler {
    void handleMySuggestions(List<Suggestion> suggestions);
}
