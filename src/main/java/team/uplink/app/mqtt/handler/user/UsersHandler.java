package team.uplink.app.mqtt.handler.user;

import java.util.List;

import team.uplink.app.model.objects.User;

/**
 * Gets the users that just arrived, as stored.
 */
public interface UsersHandler {
    void handleUsers(List<User> users);
}
