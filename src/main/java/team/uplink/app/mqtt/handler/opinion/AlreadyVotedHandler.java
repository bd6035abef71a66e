package team.uplink.app.mqtt.handler.opinion;

import java.util.ArrayList;

/**
 * Gets the vote the current user had cast before on a poll: the option of a single choice poll,
 * or the options of a multiple choice poll.
 */
public interface AlreadyVotedHandler {
    void handleAlreadyVoted(String topic, int pollOptionId);
    void handleAlreadyVoted(String topic, ArrayList<Integer> pollOptionIds);
}
