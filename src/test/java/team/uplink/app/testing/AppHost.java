package team.uplink.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.GroupsManager;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DatabaseHelper;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;

import team.uplink.app.mqtt.service.MqttService;

/**
 * Does the Android host's part that Robolectric leaves to a test: MqttService is created once and
 * bound for bindService, every intent the app starts it with is handed to it, and the main looper
 * runs, its clock moving with real time, while a test waits for what the broker and the server
 * stand-in answer.
 */
public final class AppHost {

    private static final Class<?>[] SINGLETONS = {DatabaseHelper.class, DbManager.class, MyUserManager.class,
            MyCompanyManager.class, MyMessageManager.class, NotificationsManager.class, MediaManager.class,
            GroupsManager.class, LoginHelper.class, OfficeTimeHelper.class, OrderEnabledLocalBroadcastManager.class};

    private static final long STEP_MILLIS = 50;

    private static ServiceController<MqttService> sService;
    private static int sStartId;

    private AppHost() {
    }

    public static void install(Application application) {
        // a test that did not shut its service down must not leave it working for the next one
        shutdown();
        resetSingletons();
        // The app's first screen opens the database on the main thread before any message
        // arrives; DatabaseHelper.getInstance is not meant for two threads at once.
        DbManager.getInstance();
        sService = Robolectric.buildService(MqttService.class).create();
        try {
            shadowOf(application).setComponentNameAndServiceForBindService(
                    new ComponentName(application, MqttService.class), sService.get().onBind(new Intent()));
        } catch (NullPointerException e) {
            // Robolectric hands a null binder to a login screen of an earlier test that was never
            // destroyed and is still waiting for the service; this test's screens are not affected.
        }
    }

    /**
     * Robolectric gives each test a new application and data folder but keeps static fields: the
     * app's singletons, made for the previous test's application, are dropped.
     */
    public static void resetSingletons() {
        // a connect of the previous test's service may still hold the connect mutex
        ConnectMutexChecker.sRunning.set(false);
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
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
            // The main looper's clock moves with real time, so delayed posts run as they would.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Destroys the service and waits until its worker thread has run what was queued (the
     * disconnect last): queued work left running would connect and answer with the next test's
     * user and singletons.
     */
    public static void shutdown() {
        if (sService != null) {
            try {
                Field executor = MqttService.class.getDeclaredField("mExecutor");
                executor.setAccessible(true);
                ExecutorService worker = (ExecutorService) executor.get(sService.get());
                sService.destroy();
                worker.awaitTermination(30, TimeUnit.SECONDS);
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            } finally {
                sService = null;
            }
        }
    }
}
