package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.BaseOpinion;

/**
 * Gets a page of polls that just arrived.
 */
public interface MyOpinionsHandler {
    void handleMyOpinions(List<BaseOpinion> opinions);
}
