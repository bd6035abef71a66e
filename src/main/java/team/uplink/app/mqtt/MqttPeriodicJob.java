package team.uplink.app.mqtt;

import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

/**
 * Every 15 minutes (the shortest period the system allows) with a network, fetches what the broker
 * holds for this client through MqttSyncJob, in case a push did not arrive.
 */
public class MqttPeriodicJob extends Job {

    public static final String TAG = "MqttPeriodicJob";

    /**
     * Scheduling again replaces the earlier request.
     */
    public static void schedule() {
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    @Override
    protected Result onRunJob(Params params) {
        Log.i(TAG, "run");
        MqttSyncJob.scheduleJob();
        return Result.SUCCESS;
    }
}
