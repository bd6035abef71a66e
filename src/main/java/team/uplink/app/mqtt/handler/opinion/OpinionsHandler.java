package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.BaseOpinion;

/**
 * Gets a page of polls that just arrived, as stored, in their natural order.
 */
public interface OpinionsHandler {
    void handleOpinions(List<BaseOpinion> opinions);
}
