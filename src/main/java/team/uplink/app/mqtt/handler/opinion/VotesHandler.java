package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.PollOption;

/**
 * Gets the options with their counts after a vote on a poll, and the polls the current user's
 * own vote went through for.
 */
public interface VotesHandler {
    void handleVote(String topic, List<PollOption> pollOptions);
    void setVoted(String topic);
}
