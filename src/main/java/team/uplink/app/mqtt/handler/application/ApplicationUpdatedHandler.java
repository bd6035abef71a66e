package team.uplink.app.mqtt.handler.application;

import team.uplink.app.model.objects.Application;

/**
 * Gets an application whose state changed.
 */
public interface ApplicationUpdatedHandler {
    void handleApplicationUpdated(Application application);
}
