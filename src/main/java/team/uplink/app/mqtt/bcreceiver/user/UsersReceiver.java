package team.uplink.app.mqtt.bcreceiver.user;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.handler.user.UsersHandler;

/**
 * Consumes the users broadcast (prefix + GET_USERS_INTENT). Handlers get the users of the
 * broadcast ids as stored, or every stored user when the broadcast carries no ids.
 */
public class UsersReceiver extends LocalBroadcastReceiver {

    private List<UsersHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final UsersHandler handler) {
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final UsersHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        ArrayList<String> ids = intent.getStringArrayListExtra("GET_USERS_USERS");
        List<User> users = ids == null ? DbManager.getInstance().getUsers() : DbManager.getInstance().getUsers(ids);
        for (UsersHandler handler : mHandlers) {
            handler.handleUsers(users);
        }
    }
}
