package team.uplink.app.mqtt.handler.opinion;

import team.uplink.app.model.objects.BaseOpinion;

/**
 * Gets a poll that was just published, as stored.
 */
public interface OpinionPublishedHandler {
    void handleOpinionPublished(BaseOpinion opinion);
}
