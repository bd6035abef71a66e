/*
 * Stand-in for net.gotev:uploadservice 4.x (protocols.multipart.MultipartUploadRequest), which
 * Maven Central does not serve. Sends a multipart/form-data request with okhttp on a background
 * thread, shows the upload notification, and reports progress and outcome on the main thread to
 * the delegate registered with GlobalRequestObserver.
 */
package net.gotev.uploadservice.protocols.multipart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.GlobalRequestObserver;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function2;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A multipart upload: form fields and files posted to one URL, retried on network failure.
 */
public class MultipartUploadRequest {

    private static final OkHttpClient sClient = new OkHttpClient();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static ThreadPoolExecutor sExecutor;

    private final Context mContext;
    private final String mServerUrl;
    private String mMethod = "POST";
    private final List<String[]> mHeaders = new ArrayList<>();
    private final List<String[]> mParameters = new ArrayList<>();
    private final List<String[]> mFiles = new ArrayList<>();
    private int mMaxRetries;
    private String mUploadId = UUID.randomUUID().toString();
    private Function2<Context, String, UploadNotificationConfig> mNotificationConfig;

    private UploadNotificationConfig mConfig;
    private long mUploadedBytes;
    private long mTotalBytes;
    private int mLastPercent;

    public MultipartUploadRequest(Context context, String serverUrl) {
        mContext = context.getApplicationContext();
        mServerUrl = serverUrl;
    }

    public MultipartUploadRequest setMethod(String method) {
        mMethod = method;
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        mHeaders.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        mParameters.add(new String[]{name, value});
        return this;
    }

    /**
     * @param fileName    name sent for the file, or null for the file's own name
     * @param contentType content type of the file, or null to take it from the file extension
     */
    public MultipartUploadRequest addFileToUpload(String filePath, String parameterName, String fileName, String contentType) {
        File file = new File(filePath);
        if (fileName == null || fileName.isEmpty()) {
            fileName = file.getName();
        }
        if (contentType == null || contentType.isEmpty()) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
        }
        mFiles.add(new String[]{filePath, parameterName, fileName, contentType});
        return this;
    }

    /** Number of further tries after a failed connection. */
    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        mMaxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setUploadID(String uploadId) {
        mUploadId = uploadId;
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(Function2<Context, String, UploadNotificationConfig> config) {
        mNotificationConfig = config;
        return this;
    }

    /**
     * Queues the upload; uploads run one after another on a worker thread that ends after the
     * idle timeout.
     *
     * @return the upload id
     */
    public String startUpload() {
        synchronized (MultipartUploadRequest.class) {
            if (sExecutor == null) {
                // The library runs uploads inside its own foreground service. This stub uses a
                // plain executor that has at most one worker thread and no service, so queued
                // uploads run one at a time.
                sExecutor = new ThreadPoolExecutor(0, 1, UploadServiceConfig.getIdleTimeoutSeconds(),
                        TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            }
        }
        sExecutor.execute(this::upload);
        return mUploadId;
    }

    private void upload() {
        mConfig = mNotificationConfig == null ? null : mNotificationConfig.invoke(mContext, mUploadId);

        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] parameter : mParameters) {
            body.addFormDataPart(parameter[0], parameter[1]);
        }
        for (String[] file : mFiles) {
            File source = new File(file[0]);
            mTotalBytes += source.length();
            body.addFormDataPart(file[1], file[2], new FileBody(source, MediaType.parse(file[3])));
        }
        Request.Builder request = new Request.Builder().url(mServerUrl);
        for (String[] header : mHeaders) {
            request.addHeader(header[0], header[1]);
        }
        request.method(mMethod, body.build());

        ServerResponse serverResponse = null;
        Throwable error = null;
        // All tries run back to back, with no wait between them, whereas the library waits between
        // tries according to its retry policy. When setMaxRetries was never called, mMaxRetries
        // stays 0 and only one try is made.
        for (int attempt = 0; attempt <= mMaxRetries && serverResponse == null; attempt++) {
            mUploadedBytes = 0;
            mLastPercent = -1;
            onBytesWritten(0);
            try (Response response = sClient.newCall(request.build()).execute()) {
                serverResponse = new ServerResponse(response.code(), response.body().bytes());
            } catch (IOException e) {
                Log.w("upload", "upload " + mUploadId + " failed, try " + (attempt + 1), e);
                error = e;
            }
        }

        final UploadInfo info = new UploadInfo(mUploadId, mUploadedBytes, mTotalBytes);
        final boolean success = serverResponse != null && serverResponse.getCode() >= 200 && serverResponse.getCode() < 400;
        if (serverResponse != null && !success) {
            // When the server answers with an error code, this stub hands onError a plain
            // IOException that carries the code and body in its message. The library instead
            // passes an UploadError that holds the ServerResponse.
            error = new IOException("server answered " + serverResponse.getCode() + ": " + serverResponse.getBodyString());
        }
        if (mConfig != null) {
            UploadNotificationStatusConfig status = success ? mConfig.mSuccess : mConfig.mError;
            if (status.mAutoClear) {
                NotificationManagerCompat.from(mContext).cancel(mUploadId.hashCode());
            } else {
                showNotification(status, -1);
            }
        }
        final ServerResponse result = serverResponse;
        final Throwable exception = error;
        sMainHandler.post(() -> {
            RequestObserverDelegate delegate = GlobalRequestObserver.getDelegate();
            // With no delegate registered, the outcome is dropped, and
            // onCompletedWhileNotObserving is never called by this stub.
            if (delegate == null) {
                return;
            }
            if (success) {
                delegate.onSuccess(mContext, info, result);
            } else {
                delegate.onError(mContext, info, exception);
            }
            delegate.onCompleted(mContext, info);
        });
    }

    /**
     * Counts sent bytes; each new whole percent updates the notification and the observer.
     */
    private void onBytesWritten(long count) {
        mUploadedBytes += count;
        final UploadInfo info = new UploadInfo(mUploadId, mUploadedBytes, mTotalBytes);
        int percent = info.getProgressPercent();
        if (percent == mLastPercent) {
            return;
        }
        mLastPercent = percent;
        if (mConfig != null) {
            showNotification(mConfig.mProgress, percent);
        }
        sMainHandler.post(() -> {
            RequestObserverDelegate delegate = GlobalRequestObserver.getDelegate();
            if (delegate != null) {
                delegate.onProgress(mContext, info);
            }
        });
    }

    /**
     * Shows the upload notification in the given state; a percent of -1 shows no progress bar.
     */
    private void showNotification(UploadNotificationStatusConfig status, int percent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mConfig.mNotificationChannelId)
                .setContentTitle(status.mTitle)
                .setContentText(status.mMessage)
                .setSmallIcon(status.mIconResourceId)
                .setColor(status.mIconColor)
                .setLargeIcon(status.mLargeIcon)
                .setContentIntent(status.mClickIntent)
                .setAutoCancel(status.mClearOnAction)
                .setOnlyAlertOnce(!mConfig.mRingToneEnabled)
                .setOngoing(percent >= 0);
        if (percent >= 0) {
            builder.setProgress(100, percent, false);
        }
        if (status.mActions != null) {
            for (UploadNotificationAction action : status.mActions) {
                builder.addAction(action.mIcon, action.mTitle, action.mIntent);
            }
        }
        NotificationManagerCompat.from(mContext).notify(mUploadId.hashCode(), builder.build());
    }

    /**
     * A file part that reports each chunk it writes.
     */
    private class FileBody extends RequestBody {

        private final File mFile;
        private final MediaType mContentType;

        FileBody(File file, MediaType contentType) {
            mFile = file;
            mContentType = contentType;
        }

        @Override
        public MediaType contentType() {
            return mContentType;
        }

        @Override
        public long contentLength() {
            return mFile.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            try (Source source = Okio.source(mFile)) {
                Buffer buffer = new Buffer();
                long read;
                while ((read = source.read(buffer, 8192)) != -1) {
                    sink.write(buffer, read);
                    onBytesWritten(read);
                }
            }
        }
    }
}
