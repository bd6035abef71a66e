package team.uplink.app.mqtt.handler.pinboard;

import java.util.List;

import team.uplink.app.model.objects.Pinboard;

/**
 * Gets the user's pinboards, as stored.
 */
public interface MyPinboardsHandler {
    void handleMyPinboards(List<Pinboard> pinboards);
}
