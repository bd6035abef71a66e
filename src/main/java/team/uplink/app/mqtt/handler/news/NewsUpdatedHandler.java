package team.uplink.app.mqtt.handler.news;

import team.uplink.app.model.objects.News;

/**
 * Implemented by screens that show news; NewsUpdatedReceiver calls it with the stored news item.
 */
public interface NewsUpdatedHandler {

    void handleNewsUpdated(News news);
}
