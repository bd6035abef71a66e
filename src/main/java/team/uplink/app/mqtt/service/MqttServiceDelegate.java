/*
 * Turns app-side requests for the MQTT service into Intents sent with Context.startService: start,
 * stop, publish, publish a communication message, disconnect and ping. Start, publish, disconnect
 * and ping each check MyApplication.isInForeground() first and silently drop the call when the app
 * is in the background; stop does not. Action names carry the company prefix from
 * MyCompanyManager, so whatever handles them must match the same prefixed strings. The retry
 * helpers and ping share a window of 4200 ms after ConnectMutexChecker's last run timestamp,
 * during which a new start, publish or ping is held back.
 */
package team.uplink.app.mqtt.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;

public class MqttServiceDelegate {
    public static void startService(final Context context) {
        if (MyApplication.isInForeground()) {
            Log.i("mqtt", "start service");
            context.startService(new Intent(context, MqttService.class));
        }
    }

    /**
     * Waits until 4200 ms after the connect checker's last run, then calls startService. For
     * example, a last run at 10,000 with now at 11,000 gives a delay of 3,200 ms; if the window
     * has already passed, Math.max clamps the delay to 0 and the task runs at once.
     */
    public static void retryStartingService(final Context context) {
        // Each call creates a new Timer thread, which the task cancels once it has run.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // The finally block cancels the timer even when startService throws, so its thread
                // does not linger.
                try {
                    startService(context);
                } finally {
                    t.cancel();
                }
            }
        }, Math.max(0L, ConnectMutexChecker.getLastRunTimestamp() + 4000L + 200L - System.currentTimeMillis()));

    }

    public static void stopService(final Context context) {
        context.stopService(new Intent(context, MqttService.class));
    }

    public static void publish(final Context context, final String topic, final byte[] messagePayload, final boolean isRetained, final int qos) {
        if (MyApplication.isInForeground()) {
            Log.i("mqtt", "start publish");

            Intent intent = new Intent(context, MqttService.class);

            // The four extras carry the publish arguments under fixed keys, with the payload as a
            // raw byte array and the QoS as an int.
            intent.setAction(MyCompanyManager.getInstance().getPrefix() + "SEND_MSG");
            intent.putExtra("SEND_MSG_TOPIC", topic);
            intent.putExtra("SEND_MSG_MSG", messagePayload);
            intent.putExtra("SEND_MSG_RETAINED", isRetained);
            intent.putExtra("SEND_MSG_QOS", qos);

            context.startService(intent);
        }
    }

    /**
     * Same delayed schedule as retryStartingService, but the task re-sends through publish, which
     * again drops the call if the app is not in the foreground by then.
     */
    private static void retryPublish(final Context context, final String topic, final byte[] messagePayload, final boolean isRetained, final int qos) {
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                publish(context, topic, messagePayload, isRetained, qos);
            }
        }, Math.max(0L, ConnectMutexChecker.getLastRunTimestamp() + 4000L + 200L - System.currentTimeMillis()));
    }

    public static void publishCommMessage(final Context context, final String topic, final byte[] messagePayload, final String compareMessageId) {
        if (MyApplication.isInForeground()) {
            Log.i("mqtt", "start publish msg");

            Intent intent = new Intent(context, MqttService.class);

            // Uses its own action and extra keys, separate from the plain publish, and sends the
            // compare id along with the payload.
            intent.setAction(MyCompanyManager.getInstance().getPrefix() + "SEND_COMMMSG");
            intent.putExtra("SEND_COMMMSG_TOPIC", topic);
            intent.putExtra("SEND_COMMMSG_ID", compareMessageId);
            intent.putExtra("SEND_COMMMSG_MSG", messagePayload);

            context.startService(intent);
        }
    }

    private static void retryPublishCommMessage(final Context context, final String topic, final byte[] messagePayload, final String compareMessageId) {
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                publishCommMessage(context, topic, messagePayload, compareMessageId);
            }
        }, Math.max(0L, ConnectMutexChecker.getLastRunTimestamp() + 4000L + 200L - System.currentTimeMillis()));

    }

    public static void disconnect(final Context context) {
        if (MyApplication.isInForeground()) {
            Intent intent = new Intent(context, MqttService.class);
            intent.setAction(MyCompanyManager.getInstance().getPrefix() + "DISCONNECT");

            context.startService(intent);
        }
    }

    public static void ping(final Context context) {
        if (MyApplication.isInForeground()) {
            // Pings only when no connect attempt is running or at least 4200 ms have passed since
            // the last run; for example, a run started 3 s ago and still marked running suppresses
            // the ping.
            if (!ConnectMutexChecker.isRunning() ||
                    System.currentTimeMillis() - ConnectMutexChecker.getLastRunTimestamp() >= 4000L + 200L) {
                Intent intent = new Intent(context, MqttService.class);
                intent.setAction(MyCompanyManager.getInstance().getPrefix() + "PING_INTENT");

                context.startService(intent);
            }
        }
    }
}
