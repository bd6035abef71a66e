package team.uplink.app.mqtt;

import android.util.Log;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

/**
 * Once a day, at night, fetches what the broker holds for this client through MqttSyncJob, so a
 * device that missed its pushes catches up.
 */
public class MqttDailyJob extends DailyJob {

    public static final String TAG = "MqttDailyJob";

    /**
     * Runs between 1 and 5 o'clock with a network; scheduling again replaces the earlier request.
     */
    public static void schedule() {
        DailyJob.schedule(new JobRequest.Builder(TAG)
                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                        .setRequirementsEnforced(true),
                TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(5));
    }

    @Override
    protected DailyJobResult onRunDailyJob(Params params) {
        Log.i(TAG, "run");
        MqttSyncJob.scheduleJob();
        return DailyJobResult.SUCCESS;
    }
}
