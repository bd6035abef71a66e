package team.uplink.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;

import team.uplink.app.mqtt.service.MqttService;

/**
 * Does the Android host's part that Robolectric leaves to a test: MqttService is created once and
 * bound for bindService, every intent the app starts it with is handed to it, and the main looper
 * runs while a test waits for what the broker and the server stand-in answer.
 */
public final class AppHost {

    private static ServiceController<MqttService> sService;
    private static int sStartId;

    private AppHost() {
    }

    public static void install(Application application) {
        sService = Robolectric.buildService(MqttService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MqttService.class), sService.get().onBind(new Intent()));
    }

    /** Hands the service the intents the app started it with since the last call. */
    public static void deliverStartedServices(Application application) {
        ShadowApplication shadow = shadowOf(application);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (intent.getComponent() != null && MqttService.class.getName().equals(intent.getComponent().getClassName())) {
                sService.withIntent(intent).startCommand(0, ++sStartId);
            }
        }
    }

    /** Runs the app (started services, main looper) until the condition holds or the time is up. */
    public static boolean waitFor(Application application, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            deliverStartedServices(application);
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public static void shutdown() {
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
    }
}
