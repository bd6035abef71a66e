package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.OpinionResult;

/**
 * Gets the results of polls.
 */
public interface OpinionResultsHandler {
    void handleOpinionResults(List<OpinionResult> opinionResults);
}
