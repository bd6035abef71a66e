package team.uplink.app.model.listeners;

import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Told when the user clicks on the comments of a news item.
 */
public interface NewsCommentClickedListener {
    void onClickedOnNewsComment(String topic, MessageType type);
}
