package team.uplink.app.model.helper.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-process broadcasts, like a LocalBroadcastManager whose receivers get each broadcast one after
 * another in the priority order of their IntentFilters (highest first, equal priorities in the
 * order of registration). A LocalBroadcastReceiver can consume a broadcast, which then reaches no
 * receiver after it. Delivery happens on the thread that sends.
 */
public class OrderEnabledLocalBroadcastManager {

    private static OrderEnabledLocalBroadcastManager sInstance;

    private final Context mAppContext;

    private final List<ReceiverRecord> mReceivers = new ArrayList<>();

    private static class ReceiverRecord {
        final IntentFilter mFilter;
        final BroadcastReceiver mReceiver;
        /**
         * Set on unregistering, so a delivery that is already running skips the receiver.
         */
        volatile boolean mDead;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            mFilter = filter;
            mReceiver = receiver;
        }
    }

    private OrderEnabledLocalBroadcastManager(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public static synchronized OrderEnabledLocalBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OrderEnabledLocalBroadcastManager(context);
        }
        return sInstance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mReceivers) {
            mReceivers.add(new ReceiverRecord(filter, receiver));
        }
    }

    /**
     * Removes every registration of the receiver.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mReceivers) {
            for (int i = mReceivers.size() - 1; i >= 0; i--) {
                ReceiverRecord record = mReceivers.get(i);
                if (record.mReceiver == receiver) {
                    record.mDead = true;
                    mReceivers.remove(i);
                }
            }
        }
    }

    /**
     * Delivers the intent to the matching receivers before it returns, in priority order, until
     * one of them consumes it.
     */
    public void sendOrderedBroadcastSync(Intent intent) {
        List<ReceiverRecord> matching = new ArrayList<>();
        synchronized (mReceivers) {
            for (ReceiverRecord record : mReceivers) {
                if (record.mFilter.match(intent.getAction(), intent.resolveTypeIfNeeded(mAppContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "broadcast") >= 0) {
                    matching.add(record);
                }
            }
        }
        // stable sort: equal priorities keep the order of registration
        Collections.sort(matching, (a, b) -> Integer.compare(b.mFilter.getPriority(), a.mFilter.getPriority()));

        for (ReceiverRecord record : matching) {
            if (record.mDead) {
                continue;
            }
            LocalBroadcastReceiver local = record.mReceiver instanceof LocalBroadcastReceiver
                    ? (LocalBroadcastReceiver) record.mReceiver : null;
            if (local != null) {
                local.takeConsumed();
            }
            record.mReceiver.onReceive(mAppContext, intent);
            if (local != null && local.takeConsumed()) {
                break;
            }
        }
    }
}
