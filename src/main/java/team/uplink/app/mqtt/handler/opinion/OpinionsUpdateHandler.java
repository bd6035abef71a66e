package team.uplink.app.mqtt.handler.opinion;

import java.util.List;

import team.uplink.app.model.objects.BaseOpinion;

/**
 * Gets polls whose options changed.
 */
public interface OpinionsUpdateHandler {
    void handleOpinionsUpdate(List<BaseOpinion> opinions);
}
