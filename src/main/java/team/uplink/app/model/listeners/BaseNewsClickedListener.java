package team.uplink.app.model.listeners;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Told when the user clicks on a news item in a list.
 */
public interface BaseNewsClickedListener {
    void onClickedOnNews(String topic, MessageType type);
}
