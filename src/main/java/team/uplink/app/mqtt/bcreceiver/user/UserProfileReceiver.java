/*
 * Turns the profile extras into typed values and calls each registered handler with them.
 * onReceive calls consumeBroadcast, looks up the department, site and tags as stored tags, and
 * parses the custom fields string into a JsonObject. It then calls every handler in registration
 * order.
 */
package team.uplink.app.mqtt.bcreceiver.user;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.handler.user.UserProfileHandler;

/**
 * Consumes the profile broadcast (prefix + PROFILE_INTENT, MessageBroadcaster.broadcastUserProfile)
 * and hands its extras on: the tag ids become the stored tags, a missing gender gives null, and
 * the custom fields (sent in the Map.toString form "{key=value, ...}") become a JsonObject.
 */
public class UserProfileReceiver extends LocalBroadcastReceiver {

    private List<UserProfileHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final UserProfileHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final UserProfileHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // hasExtra is checked so that a missing gender gives null instead of whatever fromInteger
        // makes of the default 0.
        Gender gender = intent.hasExtra("PROFILE_GENDER")
                ? Gender.fromInteger(intent.getIntExtra("PROFILE_GENDER", 0)) : null;
        String departmentId = intent.getStringExtra("PROFILE_DEPARTMENT");
        String siteId = intent.getStringExtra("PROFILE_SITE");
        // A missing id skips the lookup and gives a null tag.
        Tag department = departmentId == null ? null : DbTagsManager.getTag(departmentId);
        Tag site = siteId == null ? null : DbTagsManager.getTag(siteId);
        List<Tag> tags = TagsHelper.getTags(intent.getStringArrayListExtra("PUBLIC_PROFILE_TAGS"), true);

        JsonObject customFields = new JsonObject();
        String fields = intent.getStringExtra("CUSTOM_FIELDS");
        // A null string or "{}" (length 2) leaves the object empty. For "{team=blue, note=a=b}",
        // the braces are stripped and the rest is split at ", " into "team=blue" and "note=a=b".
        // Each entry then splits at its first '=', giving team:"blue" and note:"a=b".
        if (fields != null && fields.length() > 2) {
            for (String field : fields.substring(1, fields.length() - 1).split(", ")) {
                int separator = field.indexOf('=');
                // An entry with no '=' (-1) or with an empty key (0) is skipped, and a repeated
                // key keeps its last value.
                if (separator > 0) {
                    customFields.addProperty(field.substring(0, separator), field.substring(separator + 1));
                }
            }
        }

        // Every handler gets the same tags list and customFields object, so changes one handler
        // makes are seen by the next. Missing date of birth, last active and state extras arrive
        // as 0.
        for (UserProfileHandler handler : mHandlers) {
            handler.handleUserProfile(intent.getStringExtra("PROFILE_ID"), intent.getStringExtra("PROFILE_USERNAME"),
                    gender, intent.getLongExtra("PROFILE_DOB", 0L), intent.getStringExtra("PROFILE_POSITION"),
                    department, site, tags, intent.getLongExtra("PUBLIC_PROFILE_LAST_ACTIVE", 0L),
                    intent.getStringExtra("PROFILE_PHONE"), intent.getStringExtra("PROFILE_MAIL"), customFields,
                    UserState.fromInteger(intent.getIntExtra("STATE", 0)));
        }
    }
}
