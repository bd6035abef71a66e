/*
 * Builds a new job object for each of the app's four job tags whenever the job library asks for
 * the job of a request that is due to run.
 */
package team.uplink.app.mqtt;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Maps the tags of the app's scheduled jobs to the jobs.
 */
public class MqttJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case MqttSyncJob.TAG:
                return new MqttSyncJob();
            case MqttDailyJob.TAG:
                return new MqttDailyJob();
            case MqttPeriodicJob.TAG:
                return new MqttPeriodicJob();
            case MqttDefaultMessageJob.TAG:
                return new MqttDefaultMessageJob();
            // Any other tag gets null, which tells the library that this creator does not handle
            // it.
            default:
                return null;
        }
    }
}
