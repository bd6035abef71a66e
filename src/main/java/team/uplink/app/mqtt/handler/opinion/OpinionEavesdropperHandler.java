package team.uplink.app.mqtt.handler.opinion;

/**
 * Gets the topic of a poll and its number of votes now.
 */
public interface OpinionEavesdropperHandler {
    void handleOpinionEavesdropper(String topic, int count);
}
