/*
 * Downloads the media file of a stored chat message into local storage, then updates that message
 * and notifies listeners. doInBackground loads the message by id, works out its storage path and
 * rejects any path with a ".." segment. If the file already exists, it finishes at once. Otherwise
 * it enqueues an OkHttp request, and the callbacks run on OkHttp threads after doInBackground has
 * returned. Every outcome that reaches a MediaMessage saves its download status with
 * DbChatsManager.insertMessage and broadcasts a status change, and failures always pass false for
 * showing the media.
 */
package team.uplink.app.model.asynctasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

public class GetChatMediaTask extends AsyncTask<Void, Void, Void> {

    // number of bytes between two download progress broadcasts
    static final long HURDLE_SIZE = 32 * 1000;

    private final String mMediaSrc;
    private final String mId;
    private final String mTopic;
    /**
     * Passed to the final status broadcast only when the download succeeds.
     */
    private final boolean mShowMedia;

    public GetChatMediaTask(String mediaSrc, String id, String topic, boolean showMedia) {
        this.mMediaSrc = mediaSrc;
        this.mId = id;
        this.mTopic = topic;
        this.mShowMedia = showMedia;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // If the id is unknown or the message has no media, the task ends without saving anything
        // or broadcasting.
        final CommMessage msg = DbChatsManager.getMessage(mId);
        if(msg != null && msg instanceof MediaMessage) {
            final MediaMessage mediaMessage = (MediaMessage)msg;
            final String filepath = MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false);
            // A path is rejected before any network or file access. For example, "a/../b" splits
            // into "a", "..", "b", so it is marked failed.
            if (hasParentReference(filepath)) {
                mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                DbChatsManager.insertMessage(msg);
                MessageBroadcaster.broadcastMessageStatusChanged(mTopic, mId, mId, false);
                return null;
            }
            // An existing file is treated as complete and goes straight to onMediaDownloaded
            // without a request.
            if (!MediaUtils.fileExists(filepath)) {
                final Request request = new Request.Builder()
                        .url(MediaUtils.getChatMessageGetUrl(mMediaSrc, mTopic))
                        .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                        .build();
                // enqueue returns immediately, so doInBackground returns null before the download
                // finishes.
                HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                        DbChatsManager.insertMessage(msg);
                        MessageBroadcaster.broadcastMessageStatusChanged(mTopic, mId, mId, false);

                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // Status codes other than 200 mark the download as failed.
                        try {
                        switch (response.code()) {
                            case 200:
                                try {
                                    final File file = new File(filepath);
                                    if (!file.getParentFile().exists()) {
                                        file.getParentFile().mkdirs();
                                    }
                                    if (!file.exists()) {
                                        file.createNewFile();
                                    }
                                    FileOutputStream out = new FileOutputStream(file);
                                    try {
                                        InputStream input = response.body().byteStream();
                                        // contentLength is -1 when the size is unknown and may be
                                        // 0; progress is only broadcast for a positive length.
                                        long lenghtOfFile = response.body().contentLength();
                                        BufferedInputStream in = new BufferedInputStream(input);
                                        byte[] data = new byte[8192];
                                        int read_size;
                                        long totalReadBytes = 0;
                                        // Progress is sent once the bytes read pass 32,000 ×
                                        // nextTrigger. For a 100,000-byte body read in full
                                        // 8192-byte chunks, the first broadcast comes at 40,960
                                        // bytes with 40%, the next after 64,000 bytes. At most one
                                        // broadcast is sent per read.
                                        long nextTrigger = 1;
                                        while ((read_size = in.read(data)) != -1) {
                                            out.write(data, 0, read_size);
                                            totalReadBytes += read_size;
                                            if (lenghtOfFile > 0 && totalReadBytes > HURDLE_SIZE * nextTrigger) {
                                                nextTrigger++;
                                                long total = totalReadBytes;
                                                // The value is multiplied by 100 in a long before
                                                // the division, so the integer percentage keeps its
                                                // precision; 40,960 × 100 / 100,000 gives 40.
                                                total = total * 100;
                                                Log.i("download progress", "async progress: " + (int) (total / lenghtOfFile));
                                                MessageBroadcaster.broadcastDownloadProgress(MessageType.TEXT, msg.getTopic(), msg.getId(), (int) (total / lenghtOfFile));
                                            }
                                        }
                                    } finally {
                                        // The stream is closed in finally, so the file handle is
                                        // released even when a read fails, and the exception then
                                        // reaches the catch below.
                                        out.flush();
                                        out.close();
                                    }
                                    // Runs only after the stream has been flushed and closed, so
                                    // the file is complete when it is recorded as downloaded.
                                    onMediaDownloaded(mediaMessage, filepath);
                                } catch (OutOfMemoryError | IOException error) {
                                    // The partial file is deleted, so a later run does not find it
                                    // through fileExists and take it for a finished download.
                                    new File(filepath).delete();
                                    mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                                    DbChatsManager.insertMessage(msg);
                                    MessageBroadcaster.broadcastMessageStatusChanged(mTopic, mId, mId, false);
                                }
                                break;
                            default:
                                mediaMessage.setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                                DbChatsManager.insertMessage(msg);
                                MessageBroadcaster.broadcastMessageStatusChanged(mTopic, mId, mId, false);
                                break;
                        }
                        } finally {
                            // Closes the response on every status code and outcome.
                            response.close();
                        }
                    }
                });
            } else {
                onMediaDownloaded(mediaMessage, filepath);
            }
        }
        return null;
    }

    /**
     * Splits the path on both "/" and "\" and looks for a segment that is exactly "..". A null
     * path returns false, and a name such as "a..b" does not match.
     */
    private static boolean hasParentReference(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the IMAGE, VIDEO and FILE types are recorded. For any other type the status is left as
     * it is and no broadcast is sent. Both the media source and the media name are set to
     * mMediaSrc.
     */
    private void onMediaDownloaded(MediaMessage msg, String filePath){
        switch (msg.getType()) {
            case IMAGE:
            case VIDEO:
            case FILE:
                msg.setMediaSrc(mMediaSrc);
                msg.setDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                msg.setMediaName(mMediaSrc);
                DbChatsManager.insertMessage(msg);
                File file = new File(filePath);
                // Asks the system media scanner to index the file, so it appears in media apps.
                MyApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                MessageBroadcaster.broadcastMessageStatusChanged(mTopic, mId, mId, mShowMedia);
                break;
            default:
                break;
        }
    }
}
