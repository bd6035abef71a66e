/*
 * Turns the pinboards broadcast into a list for the registered handlers. onReceive calls
 * consumeBroadcast, parses the MY_PINBOARDS_JSON extra with a fresh Gson into a List<Pinboard>,
 * and calls each handler in registration order.
 */
package team.uplink.app.mqtt.bcreceiver.pinboard;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.mqtt.handler.pinboard.MyPinboardsHandler;

/**
 * Consumes the pinboards broadcast (prefix + MY_PINBOARDS_INTENT). Handlers get the pinboards of
 * its JSON.
 */
public class MyPinboardsReceiver extends LocalBroadcastReceiver {

    private List<MyPinboardsHandler> mHandlers = new ArrayList<>();
    public void registerHandler(final MyPinboardsHandler handler) {
        // A handler already in the list, equal by equals, is not added again, so it is called once
        // per broadcast.
        if(!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(final MyPinboardsHandler handler) {
        mHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        // A missing extra makes Gson return null, and handlers then get null instead of an empty
        // list.
        List<Pinboard> pinboards = new Gson().fromJson(intent.getStringExtra("MY_PINBOARDS_JSON"),
                new TypeToken<List<Pinboard>>() {
                }.getType());
        for (MyPinboardsHandler handler : mHandlers) {
            handler.handleMyPinboards(pinboards);
        }
    }
}
