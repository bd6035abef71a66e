package team.uplink.app.mqtt.handler.application;

import team.uplink.app.model.objects.Application;

/**
 * Gets an application that was just created, as stored.
 */
public interface ApplicationCreatedHandler {
    void handleApplicationCreated(Application application);
}
