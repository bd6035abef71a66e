package team.uplink.app.mqtt.handler.user;

import com.google.gson.JsonObject;

import java.util.List;

import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;

/**
 * Gets a user's profile: department, site and tags as stored tags (null or left out when not
 * stored), the last time (µs) the user was active (0: never), and the custom fields.
 */
public interface UserProfileHandler {
    void handleUserProfile(String userId, String name, Gender gender, long dateOfBirth, String position,
                           Tag department, Tag site, List<Tag> tags, long lastActive, String phoneNumber,
                           String mailAddress, JsonObject customFields, UserState state);
}
