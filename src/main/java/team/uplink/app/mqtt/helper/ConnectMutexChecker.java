package team.uplink.app.mqtt.helper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps two connects with the same client id from overlapping: whoever connects (the sync job,
 * the MQTT service, a job publisher) claims sRunning with compareAndSet and releases it when done.
 * A claim older than MAX_RUNTIME counts as stale, so a crashed run cannot block connects forever.
 */
public class ConnectMutexChecker {

    public static final AtomicBoolean sRunning = new AtomicBoolean(false);

    /**
     * A connect waits up to 30 s for the broker and a sync keeps its session 4 s longer, so a run
     * older than a minute has died.
     */
    private static final long MAX_RUNTIME = 60000L;

    private static volatile long sLastRunTimestamp = 0;
    private static volatile long sLastSyncTimestamp = 0;

    public static boolean isRunning() {
        return sRunning.get();
    }

    /**
     * True when the last run started more than MAX_RUNTIME ago, or never.
     */
    public static boolean isRuntimeExpired() {
        return System.currentTimeMillis() - sLastRunTimestamp > MAX_RUNTIME;
    }

    /**
     * Start of the last run in milliseconds, 0 if none ran since the app started.
     */
    public static long getLastRunTimestamp() {
        return sLastRunTimestamp;
    }

    /**
     * Marks now as the start of a run; call it right after claiming sRunning.
     */
    public static void setRunTimestamp() {
        sLastRunTimestamp = System.currentTimeMillis();
    }

    public static void setLastSyncTimestamp() {
        sLastSyncTimestamp = System.currentTimeMillis();
    }
}
