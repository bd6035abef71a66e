/*
 * Sends user-related requests and applies their answers. The request methods wrap their arguments
 * in a message class and pass it to MyMessageManager.send; the ones that change something also
 * carry a fresh message id from DbManager. Each handler reads the "m" object of the answer and
 * checks its status code. It then stores users, custom links or the token, or schedules the office
 * time on the main thread, and broadcasts. Handlers built on the generic response check against a
 * fixed message type, and the profile-update handler reads a second object, "u", from the same
 * answer.
 */
package team.uplink.app.model.manager.messages;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.enums.UserCrime;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.helper.MessagePayloadCreator;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.UserIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.ResponseWithStatusCodeAndIdMessage;
import team.uplink.app.mqtt.objects.messages.user.ChangePasswordMessage;
import team.uplink.app.mqtt.objects.messages.user.ChangePasswordResponse;
import team.uplink.app.mqtt.objects.messages.user.GetUserProfileMessage;
import team.uplink.app.mqtt.objects.messages.user.GetUsersMessage;
import team.uplink.app.mqtt.objects.messages.user.ReportUserMessage;
import team.uplink.app.mqtt.objects.messages.user.UpdateUserProfileMessage;
import team.uplink.app.mqtt.objects.messages.user.UserConfigMessage;
import team.uplink.app.mqtt.objects.messages.user.UserConfigResponse;
import team.uplink.app.mqtt.objects.messages.user.UserProfileResponse;
import team.uplink.app.mqtt.objects.messages.user.UsersResponse;

/**
 * Requests about users (the company's users, a profile, the user's own configuration and
 * password, reports) and the handlers of their responses.
 */
public class UserMessagesManager {

    /**
     * Asks for the users holding the tag, or for all users of the company when tag is null.
     */
    public static void getUsers(IMqttClient client, String tag) {
        MyMessageManager.send(client, "b/m/v1/users_get",
                MessagePayloadCreator.getBytes(new GetUsersMessage(tag)), false, 2);
    }

    public static void getUserProfile(IMqttClient client, String userId) {
        MyMessageManager.send(client, "b/m/v1/user_profile",
                MessagePayloadCreator.getBytes(new GetUserProfileMessage(userId)), false, 2);
    }

    /**
     * Stores the notification settings and the office time when given (null: unchanged) and asks
     * for the parts of the configuration whose flag is set. The answer (USER_CONFIG) brings the
     * office time and the custom links.
     */
    public static void getUserConfig(IMqttClient client, JsonElement notifications, JsonElement officeTime,
                                     boolean withNotifications, boolean withAnonymityPin, boolean withOfficeTime,
                                     boolean withSuggestionsToken, boolean withLatestMessagesCheck,
                                     boolean withCustomLinks) {
        // Collects the short keys of the wanted parts in a fixed order. With only
        // withNotifications and withOfficeTime set, parts is ["n", "o"]; with no flag set it is
        // empty.
        List<String> parts = new ArrayList<>();
        // flags and keys are parallel arrays of six, so a new part must be added to both at the
        // same index.
        boolean[] flags = {withNotifications, withAnonymityPin, withOfficeTime, withSuggestionsToken,
                withLatestMessagesCheck, withCustomLinks};
        String[] keys = {"n", "a", "o", "s", "m", "l"};
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                parts.add(keys[i]);
            }
        }
        MyMessageManager.send(client, "b/m/v1/user_config",
                MessagePayloadCreator.getBytes(new UserConfigMessage(notifications, officeTime, parts)), false, 2);
    }

    public static void changePassword(IMqttClient client, String oldPassword, String newPassword) {
        // A fresh message id is taken from DbManager for each request and sent inside the message.
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(client, "b/m/v1/user_password",
                MessagePayloadCreator.getBytes(new ChangePasswordMessage(oldPassword, newPassword, mid)), false, 2);
    }

    public static void reportUser(IMqttClient client, String userId, String topic, UserCrime crime) {
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(client, "b/m/v1/user_report",
                MessagePayloadCreator.getBytes(new ReportUserMessage(userId, topic, crime, mid)), false, 2);
    }

    /**
     * Stores the users and broadcasts their ids.
     */
    public static void handleUsers(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            UsersResponse response = g.fromJson(m, UsersResponse.class);
            // The early return skips both storing and broadcasting when the answer is null or its
            // status is not ok.
            if (response == null || !MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            DbManager.getInstance().insertUsersIf(response.getUsers());

            // The broadcast carries only the user ids, in the order of the answer.
            ArrayList<String> ids = new ArrayList<>();
            for (UserIf user : response.getUsers()) {
                ids.add(user.getId());
            }
            MessageBroadcaster.broadcastUsers(ids);
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.USERS, e);
        }
    }

    public static void handleUserProfile(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            UserProfileResponse response = g.fromJson(m, UserProfileResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // The profile is not stored; the whole response object goes to the broadcast.
                MessageBroadcaster.broadcastUserProfile(response);
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.USER_PROFILE, e);
        }
    }

    /**
     * Applies the office time and stores the custom links of the answer, the parts it holds.
     */
    public static void handleUserConfig(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            UserConfigResponse response = g.fromJson(m, UserConfigResponse.class);
            if (response == null || !MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                return;
            }

            if (response.getOfficeTime() != null) {
                // on the main thread, where the preference listeners run while the sync guard is set
                new Handler(Looper.getMainLooper()).post(() -> OfficeTimeHelper.getInstance().syncOfficeTime(response.getOfficeTime()));
            }
            // Custom links are replaced only when the answer has them. An answer without links
            // keeps the stored ones.
            if (response.getCustomLinks() != null) {
                DbManager.getInstance().deleteCustomLinksTable();
                DbManager.getInstance().insertCustomLinks(response.getCustomLinks());
            }
            // This broadcast is sent even when the answer held neither office time nor links.
            MessageBroadcaster.broadcastMinionResponse(response.getType());
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.USER_CONFIG, e);
        }
    }

    /**
     * The new token is the broker password from now on; the screens reconnect with it.
     */
    public static void handleChangePassword(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            ChangePasswordResponse response = g.fromJson(m, ChangePasswordResponse.class);
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), response.getType())) {
                // The token from the answer replaces the stored one before listeners hear of the
                // change.
                MyUserManager.getInstance().setToken(response.getToken());
                MessageBroadcaster.broadcastMinionResponse(response.getType());
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.CHANGE_PASSWORD, e);
        }
    }

    public static void handleReportUser(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            ResponseWithStatusCodeAndIdMessage response = g.fromJson(m, ResponseWithStatusCodeAndIdMessage.class);
            // The generic response is checked against the fixed REPORT_USER type. On success a
            // snackbar text is shown and nothing is stored.
            if (response != null && MyMessageManager.isStatusCodeOk(response.getStatusCode(), MessageType.REPORT_USER)) {
                MessageBroadcaster.broadcastSnackbarMessage(R.string.user_reported);
            }
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.REPORT_USER, e);
        }
    }

    /**
     * Changes the editable parts of the user's own profile; the answer (UPDATE_USER_PROFILE)
     * brings the user as stored by the server ("u").
     */
    public static void updateUserProfile(IMqttClient client, String position, String departmentId, String phoneNumber,
                                         String mailAddress, UserState state, List<String> tagIds) {
        // The message id is drawn before sending; state and tagIds travel with the contact fields
        // in one message.
        long mid = DbManager.getInstance().getNewMqttMessageId();

        MyMessageManager.send(client, "b/m/v1/user_profile_update",
                MessagePayloadCreator.getBytes(new UpdateUserProfileMessage(position, departmentId, phoneNumber,
                        mailAddress, state, tagIds, mid)), false, 2);
    }

    /**
     * Stores the updated user and tells the screens.
     */
    public static void handleUserProfileUpdated(String message) {
        Gson g = MyMessageManager.getInstance().getGson();
        JsonElement m = new JsonParser().parse(message).getAsJsonObject().get("m");

        try {
            ResponseWithStatusCodeAndIdMessage response = g.fromJson(m, ResponseWithStatusCodeAndIdMessage.class);
            if (response == null || !MyMessageManager.isStatusCodeOk(response.getStatusCode(), MessageType.UPDATE_USER_PROFILE)) {
                return;
            }
            // The user is deserialized on its own from the "u" member of the same "m" object the
            // status was read from.
            UserIf user = g.fromJson(m.getAsJsonObject().get("u"), UserIf.class);
            // Without "u" nothing is stored, but the minion response is still broadcast.
            if (user != null) {
                DbManager.getInstance().insertUsersIf(Collections.singletonList(user));
                MessageBroadcaster.broadcastUserUpdated(user.getId());
            }
            MessageBroadcaster.broadcastMinionResponse(MessageType.UPDATE_USER_PROFILE);
        } catch (Exception e) {
            MyMessageManager.handleError(MessageType.UPDATE_USER_PROFILE, e);
        }
    }
}
