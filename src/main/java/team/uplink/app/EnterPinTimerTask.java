/*
 * Runs on a timer and broadcasts a request to enter the PIN, but only when the app is in the
 * foreground and a user is logged in at the moment it runs.
 */
package team.uplink.app;

import java.util.TimerTask;

import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.mqtt.helper.MessageBroadcaster;

class EnterPinTimerTask extends TimerTask {

    final MyApplication application;

    EnterPinTimerTask(MyApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        if (MyApplication.isInForeground() && MyUserManager.getInstance().isLoggedIn()) {
            MessageBroadcaster.broadcastEnterPin();
        }
    }
}
