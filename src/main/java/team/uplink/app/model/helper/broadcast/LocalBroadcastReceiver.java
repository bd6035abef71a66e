package team.uplink.app.model.helper.broadcast;

import android.content.BroadcastReceiver;

/**
 * Receiver for the broadcasts of OrderEnabledLocalBroadcastManager. A receiver that calls
 * consumeBroadcast() in onReceive keeps the broadcast from the receivers of lower priority.
 */
public abstract class LocalBroadcastReceiver extends BroadcastReceiver {

    /**
     * Per thread, because the manager delivers on the sender's thread and several threads may
     * send at the same time.
     */
    private final ThreadLocal<Boolean> mConsumed = new ThreadLocal<>();

    /**
     * Ends the delivery of the current broadcast after this receiver.
     */
    public void consumeBroadcast() {
        mConsumed.set(Boolean.TRUE);
    }

    /**
     * Tells whether the broadcast just delivered on this thread was consumed, and forgets it.
     */
    boolean takeConsumed() {
        boolean consumed = Boolean.TRUE.equals(mConsumed.get());
        mConsumed.remove();
        return consumed;
    }
}
