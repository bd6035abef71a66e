package team.uplink.app.mqtt.handler.news;

import team.uplink.app.model.objects.News;

/**
 * Implemented by screens that show news; NewsPublishedReceiver calls it with the stored news item.
 */
public interface NewsPublishedHandler {

    void handleNewsPublished(News news);
}
