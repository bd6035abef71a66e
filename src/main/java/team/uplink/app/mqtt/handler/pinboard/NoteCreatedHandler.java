package team.uplink.app.mqtt.handler.pinboard;

import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;

/**
 * Gets a note that was just created on a pinboard.
 */
public interface NoteCreatedHandler {
    void handleNoteCreated(CreateNoteResponse response);
}
