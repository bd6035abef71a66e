/*
 * Runs a background job that, while the app is not in the foreground, opens an MQTT connection for
 * a few seconds so pending messages can arrive, then disconnects. scheduleJob queues the job with
 * a network requirement. onRunJob claims the shared ConnectMutexChecker flag, starts a worker
 * thread that builds the client, connects and waits, then blocks on a latch until the worker or
 * onCancel releases it. The client lives in mqttClient: initMqttClient fills it, connectToBroker
 * may replace it and disconnectFromBroker always clears it. The last two are synchronized, so the
 * worker and a cancel cannot interleave on that field.
 */
package team.uplink.app.mqtt;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.helper.ConnectMutexChecker;
import team.uplink.app.mqtt.impl.MqttConnectOptions;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.impl.MqttFilePersistence;
import team.uplink.app.mqtt.impl.MqttPersistenceException;
import team.uplink.app.mqtt.impl.paho.PahoMqttClientFactory;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttConnectOptions;
import team.uplink.app.mqtt.interfaces.IMqttMessage;

public class MqttSyncJob extends Job implements IMqttCallback {

    public static final String TAG = "job_mqtt_tag";

    /**
     * A new latch is made for each run and counted down by the worker or by onCancel, whichever
     * comes first; onRunJob waits on it.
     */
    private CountDownLatch countDownLatch;
    /**
     * Built lazily once per job instance and reused by every client this instance creates.
     */
    private MqttFilePersistence usePersistence = null;
    private IMqttClient mqttClient = null;

    /**
     * Schedules only when no run holds the flag or the holder's runtime has expired;
     * setUpdateCurrent replaces a pending request with this tag instead of adding a second one.
     */
    public static void scheduleJob() {
        Log.i(MqttSyncJob.TAG, "job scheduled");
        if(!ConnectMutexChecker.sRunning.get() || ConnectMutexChecker.isRuntimeExpired()) {
            // From API 21 the window runs from 10 ms to 86,400,000 ms (one day); older versions
            // use a 10 to 100 ms window. Both require a connected network and enforce it.
            if(Build.VERSION.SDK_INT >= 21) {
                new JobRequest.Builder(MqttSyncJob.TAG)
                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                        .setExecutionWindow(10L, TimeUnit.DAYS.toMillis(1))
                        .setRequirementsEnforced(true)
                        .setUpdateCurrent(true)
                        .build()
                        .schedule();
            }else {
                new JobRequest.Builder(MqttSyncJob.TAG)
                        .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                        .setExecutionWindow(10L, 100L)
                        .setRequirementsEnforced(true)
                        .setUpdateCurrent(true)
                        .build()
                        .schedule();
            }
        }
    }

    @Override
    protected Result onRunJob(Params params) {
        // One-element array so the anonymous worker thread can write the outcome that the finally
        // block reads.
        final boolean[] success = new boolean[]{false};
        Log.i("MqttSyncJob", "alreadyRunning: " + ConnectMutexChecker.sRunning.get());
        if(ConnectMutexChecker.isRuntimeExpired()) {
            Log.i("MqttSyncJob", "runtime expired: true");
        }else {
            Log.i("MqttSyncJob", "runtime expired: false");
        }
        Log.i("MqttSyncJob", "last running: " + ConnectMutexChecker.getLastRunTimestamp());
        // Proceeds when this run claims the flag, or when the holder's runtime has expired, in
        // which case it runs anyway. A skipped run still reports SUCCESS, so it is not retried.
        if(!isCanceled() && (ConnectMutexChecker.sRunning.compareAndSet(false, true) || ConnectMutexChecker.isRuntimeExpired())) {
            ConnectMutexChecker.setRunTimestamp();
            try {
                countDownLatch = new CountDownLatch(1);
                Thread workerThread = new Thread() {
                    @Override
                    public void run() {
                        if(isCanceled()) {
                            success[0] = true;
                        }else {
                            // Connects only while the app is in the background; in the foreground
                            // success stays false and the job is rescheduled.
                            if(!MyApplication.isInForeground() && initMqttClient()) {
                                // connectToBroker returns true without connecting when the user id
                                // or token is empty, so the isConnected check below is what
                                // decides success.
                                if (connectToBroker() && ConnectionDetector.isConnected()) {
                                    IMqttClient client = mqttClient;
                                    if(client != null && client.isConnected()) {
                                        ConnectMutexChecker.setLastSyncTimestamp();
                                        success[0] = true;
                                        // Keeps the connection open for four seconds so
                                        // messageArrived and deliveryComplete can fire before the
                                        // job disconnects.
                                        SystemClock.sleep(4000);
                                    }
                                }
                            }
                        }
                        // A cancel may have run its disconnect before this client was created.
                        if(isCanceled()) {
                            disconnectFromBroker();
                        }
                        countDownLatch.countDown();
                    }
                };
                workerThread.start();
                try {
                    // Blocks the job thread until the worker finishes or onCancel counts down.
                    countDownLatch.await();
                }catch(InterruptedException ex) {
                    // interrupted: continue with cleanup
                }
            } finally {
                // Disconnects and releases the flag on every path out of the run, including an
                // interrupted wait.
                disconnectFromBroker();
                ConnectMutexChecker.sRunning.compareAndSet(true, false);
                // A run that never reached a connected client returns RESCHEDULE so the job
                // library runs it again.
                if(!success[0]) {
                    return Result.RESCHEDULE;
                }else {
                    ConnectMutexChecker.setLastSyncTimestamp();
                }
            }
            return Result.SUCCESS;
        }
        return Result.SUCCESS;
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        disconnectFromBroker();
        ConnectMutexChecker.sRunning.compareAndSet(true, false);
        if(countDownLatch != null) {
            countDownLatch.countDown();
        }
    }

    @Override
    protected void onReschedule(int newJobId) {
        super.onReschedule(newJobId);
        if(MyApplication.isInForeground()) {
            JobManager.instance().cancelAllForTag(MqttSyncJob.TAG);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {

    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {
        try {
            // The payload bytes are decoded with the platform default charset, and the live client
            // is passed so the handler can use it.
            MyMessageManager.getInstance().handleMessage(mqttClient, topic, new String(message.getPayload()));
        } catch (MqttException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        ChatMessageManager.deliveryComplete(token);
    }

    /**
     * Returns false only when client creation throws. With no stored credentials it marks the user
     * logged out and returns true without creating a client, leaving mqttClient unchanged.
     */
    private boolean initMqttClient(){
        if(MyUserManager.getInstance().doCredentialsExist()) {
            try {
                if (usePersistence == null) {
                    File myDir = MyApplication.getContext().getDir("MqttConnection", Context.MODE_PRIVATE);
                    if (myDir != null) {
                        usePersistence = new MqttFilePersistence(myDir.getAbsolutePath());
                    }
                }
                // Connects to the company broker on port 8883, the standard MQTT-over-TLS port,
                // using the user's client id and the shared file persistence.
                mqttClient = new PahoMqttClientFactory().create(
                    MyCompanyManager.getInstance().getBrokerHostName(),
                    8883,
                    MyUserManager.getInstance().getClientId(),
                    usePersistence
                );
                if (mqttClient != null) {
                    // register callback
                    mqttClient.setCallback(this);
                }
            } catch (MqttException ex) {
                mqttClient = null;
                return false;
            }
        }else {
            MyUserManager.getInstance().setLoggedIn(false);
        }
        return true;
    }

    /**
     * Returns true after a successful connect, false when connect throws or no client exists, and
     * true without connecting when the user id or token is empty.
     */
    private synchronized boolean connectToBroker(){
        // check if we have credentials
        if (MyUserManager.getInstance().getUserId() == null || MyUserManager.getInstance().getUserId().length() <= 0 ||
                MyUserManager.getInstance().getToken() == null || MyUserManager.getInstance().getToken().length() <= 0){
            return true;
        }

        try {
            IMqttConnectOptions connectOptions = new MqttConnectOptions();
            connectOptions.setKeepAliveInterval(60);

            // if mqtt already has a different client id, create a new instance
            if(mqttClient != null && !mqttClient.getClientId().equals(MyUserManager.getInstance().getClientId())) {

                try {
                    if (mqttClient != null && mqttClient.isConnected()) {
                        mqttClient.disconnect();
                    }
                } catch (MqttPersistenceException ex) {
                } catch (MqttException ex) {
                } finally {
                    mqttClient = null;
                }

                initMqttClient();
            }

            if(mqttClient != null) {
                // A persistent session asks the broker to keep subscriptions and queued messages
                // for this client id between these short connections.
                connectOptions.setCleanSession(false);

                // use credentials as auth data
                connectOptions.setUserName(MyUserManager.getInstance().getUserId());
                // use the token as password
                connectOptions.setPassword(MyUserManager.getInstance().getToken().toCharArray());
                mqttClient.connect(connectOptions);

                return true;
            }

        } catch (MqttException ex) {
        }

        return false;
    }

    /**
     * Clears mqttClient in finally even when disconnect throws, so the next run always builds a
     * new client.
     */
    private synchronized void disconnectFromBroker() {
        Log.i("mqtt", "disconnectFromBroker");
        try {
            if (mqttClient != null && mqttClient.isConnected()) {
                mqttClient.disconnect();
            }
        } catch (MqttPersistenceException ex) {
            ex.printStackTrace();
        } catch (MqttException ex) {
            ex.printStackTrace();
        } finally {
            mqttClient = null;
        }
    }
}
