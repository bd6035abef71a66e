package team.uplink.app.mqtt.handler.application;

import java.util.List;

import team.uplink.app.model.objects.Application;

/**
 * Gets a page of applications that just arrived.
 */
public interface GetApplicationsHandler {
    void handleApplications(List<Application> applications);
}
