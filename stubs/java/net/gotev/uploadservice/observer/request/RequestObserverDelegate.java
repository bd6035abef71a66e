/*
 * Stand-in for net.gotev:uploadservice 4.x (observer.request.RequestObserverDelegate), not served
 * by Maven Central. Receives the events of uploads; called on the main thread.
 */
package net.gotev.uploadservice.observer.request;

import android.content.Context;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;

/**
 * Callbacks for the progress and the end of uploads.
 */
public interface RequestObserverDelegate {

    void onProgress(Context context, UploadInfo uploadInfo);

    /** The server answered with a 2xx code. */
    void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    /** The upload failed after all retries, or the server answered with another code. */
    void onError(Context context, UploadInfo uploadInfo, Throwable exception);

    /** Called after onSuccess or onError. */
    void onCompleted(Context context, UploadInfo uploadInfo);

    /** Called when an upload ended while nobody observed it. */
    void onCompletedWhileNotObserving();
}
