package team.uplink.app.mqtt.handler.news;

import java.util.List;

import team.uplink.app.model.objects.News;

/**
 * Gets the news items that were asked for by topic.
 */
public interface SpecificNewsHandler {
    void handleSpecificNews(List<News> news);
}
