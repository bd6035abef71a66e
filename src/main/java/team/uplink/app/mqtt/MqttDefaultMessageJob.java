package team.uplink.app.mqtt;

import android.content.Intent;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.concurrent.TimeUnit;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.mqtt.helper.MessageBroadcaster;

/**
 * Posts the generic "you may have new messages" notification for a push of the given message type,
 * half a minute after the push. The sync job scheduled with it usually fetches the real message
 * first; NotificationReceiver then shows that one and cancels this job by its tag.
 */
public class MqttDefaultMessageJob extends Job {

    public static final String TAG = "MqttDefaultMessageJob";

    private static final String EXTRA_TYPE = "ty";

    /**
     * @param type the push's message type, as MessageType.fromString reads it
     */
    public static void schedule(String type) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString(EXTRA_TYPE, type);
        new JobRequest.Builder(TAG)
                .setExact(TimeUnit.SECONDS.toMillis(30))
                .setExtras(extras)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    @Override
    protected Result onRunJob(Params params) {
        Log.i(TAG, "run");
        Intent intent = new Intent(MyCompanyManager.getInstance().getPrefix() + "DEFAULT_NOTIFICATION_INTENT");
        intent.putExtra("DEFAULT_NOTIFICATION_TYPE", params.getExtras().getString(EXTRA_TYPE, null));
        MyApplication.getContext().sendOrderedBroadcast(intent, MessageBroadcaster.BROADCAST_PERMISSION);
        return Result.SUCCESS;
    }
}
