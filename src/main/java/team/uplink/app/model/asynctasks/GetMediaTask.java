/*
 * Downloads media for a news item or for an attachment and reports the result. doInBackground only
 * enqueues the request; all the work runs later in the OkHttp callbacks. On a 200 response, the
 * body is streamed to a path derived from the type and source, with progress broadcasts along the
 * way. When mIsAttachment is true, results are only broadcast. Otherwise the News record found by
 * topic is updated, according to the message type.
 */
package team.uplink.app.model.asynctasks;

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

import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class GetMediaTask extends AsyncTask<Void, Void, Void> {

    private String mMediaSrc;
    private String mTopic;
    private final MessageType mType;
    /**
     * When true, success and 404 are reported only through file-stored broadcasts, and no News
     * record is touched.
     */
    private boolean mIsAttachment;

    public GetMediaTask(String mediaSrc, MessageType type, String topic, boolean isAttachment) {
        this.mMediaSrc = mediaSrc;
        this.mType = type;
        this.mTopic = topic;
        this.mIsAttachment = isAttachment;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final Request request = new Request.Builder()
                .url(MediaUtils.getNewsMediaGetUrl(mMediaSrc, mTopic))
                .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                .build();
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure marks the news as failed if it exists and always broadcasts an
                // error, even for attachments.
                News news = DbManager.getInstance().getNewsWithTopic(mTopic);
                if(news != null){
                    news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    DbManager.getInstance().insertNews(news, false);
                }

                MessageBroadcaster.broadcastFileStoredError(mMediaSrc, mTopic);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                switch (response.code()) {
                    case 200:
                        // The same progress step as the chat download: one broadcast each time
                        // more than another 32,000 bytes have been read.
                        long HURDLE_SIZE = 32 * 1000;
                        // The path is computed only after a 200 response, so other status codes
                        // never touch storage.
                        final String filepath = MediaUtils.Storage.getStoragePath(mType, mMediaSrc);
                        // A path with a ".." segment is reported as failed; break leaves the
                        // switch, and the finally block still closes the body.
                        if (hasParentReference(filepath)) {
                            News failedNews = DbManager.getInstance().getNewsWithTopic(mTopic);
                            if(failedNews != null){
                                failedNews.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                                DbManager.getInstance().insertNews(failedNews, false);
                            }
                            MessageBroadcaster.broadcastFileStoredError(mMediaSrc, mTopic);
                            break;
                        }
                        final File file = new File(filepath);
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs(); // If the parent dir happens not to exist create dirs
                        }
                        // Opening the stream truncates any existing file at this path.
                        FileOutputStream out = new FileOutputStream(filepath);
                        try {
                            InputStream input = response.body().byteStream();
                            long lenghtOfFile = response.body().contentLength();
                            BufferedInputStream in = new BufferedInputStream(input);
                            byte[] data = new byte[8192];
                            int read_size;
                            long totalReadBytes = 0;
                            long nextTrigger = 1;
                            while((read_size = in.read(data)) != -1) {
                                out.write(data, 0, read_size);
                                totalReadBytes += read_size;
                                // Progress is sent only when contentLength is positive, because it
                                // is -1 when the size is unknown. The message id is null because
                                // this download is not tied to a chat message.
                                if(lenghtOfFile > 0 && totalReadBytes > HURDLE_SIZE * nextTrigger) {
                                    nextTrigger++;
                                    long total = totalReadBytes;
                                    total = total * 100;
                                    Log.i("download progress", "async progress: " + (int)(total / lenghtOfFile));
                                    MessageBroadcaster.broadcastDownloadProgress(mType, mTopic, null, (int)(total / lenghtOfFile));
                                }
                            }
                        } catch (IOException e) {
                            // On a read or write error, the partial file is deleted and the
                            // failure is recorded. break skips the success reporting below, but
                            // the finally block still runs.
                            out.close();
                            file.delete();
                            markDownloadFailed();
                            break;
                        } finally {
                            out.flush();
                            out.close();
                        }
                        if(mIsAttachment){
                            MessageBroadcaster.broadcastFileStored(mMediaSrc, mTopic);
                        } else {
                            switch (mType) {
                                // If the news record exists, it is marked downloaded and saved;
                                // otherwise only a media-downloaded broadcast is sent.
                                case NEWS_TEXT:
                                    final News news = DbManager.getInstance().getNewsWithTopic(mTopic);
                                    if (news != null) {
                                        news.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                                        DbManager.getInstance().insertNews(news, false);
                                        MessageBroadcaster.broadcastNewsUpdated(mTopic);
                                    }
                                    else MessageBroadcaster.broadcastNewsMediaDownloaded(mTopic);
                                    break;
                                case NEWS_PDF:
                                    final News newsPdf = DbManager.getInstance().getNewsWithTopic(mTopic);
                                    // With no news record, a PDF is reported like an attachment,
                                    // through a file-stored broadcast.
                                    if(newsPdf == null) {
                                        MessageBroadcaster.broadcastFileStored(mMediaSrc, mTopic);
                                    } else {
                                        newsPdf.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                                        DbManager.getInstance().insertNews(newsPdf, false);
                                        MessageBroadcaster.broadcastNewsUpdated(mTopic);
                                    }
                                    break;
                                // For other types the file is written, but nothing is saved or
                                // broadcast.
                                default:
                                    break;
                            }
                        }
                        break;
                    // A 404 gives attachments an error broadcast. For NEWS_TEXT the news is marked
                    // failed if it exists, and an update is broadcast either way; other types get
                    // nothing.
                    case 404:
                        if(mIsAttachment) {
                            MessageBroadcaster.broadcastFileStoredError(mMediaSrc, mTopic);
                        } else {
                            switch (mType) {
                                case NEWS_TEXT:
                                    News news = DbManager.getInstance().getNewsWithTopic(mTopic);
                                    if (news != null) {
                                        news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                                        DbManager.getInstance().insertNews(news, false);
                                    }
                                    MessageBroadcaster.broadcastNewsUpdated(mTopic);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        // Any status other than 200 or 404 goes through the shared failure path.
                        markDownloadFailed();
                        break;
                }
                } finally {
                    // Closes the body for every status code, including the early breaks.
                    response.body().close();
                }
            }
        });
        return null;
    }

    /**
     * Marks the news found by topic as failed, if it exists, and always broadcasts a file-stored
     * error.
     */
    private void markDownloadFailed() {
        News news = DbManager.getInstance().getNewsWithTopic(mTopic);
        if(news != null){
            news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
            DbManager.getInstance().insertNews(news, false);
        }
        MessageBroadcaster.broadcastFileStoredError(mMediaSrc, mTopic);
    }

    /**
     * Returns true only when a segment between "/" or "\" separators is exactly ".."; a null path
     * returns false.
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
}
