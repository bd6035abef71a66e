/*
 * Downloads the video of a news item to local storage and records the outcome on that News record.
 * The record is looked up by topic before anything else, and the callbacks change and save that
 * same object. The path check happens before the request, and the whole body is read into memory
 * at once, so no progress is broadcast. Each outcome sets the download status, saves the news and
 * broadcasts a news update.
 */
package team.uplink.app.model.asynctasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class GetNewsVideoTask extends AsyncTask<Void, Void, Void> {

    private String mTopic;
    private String mMediaSrc;

    public GetNewsVideoTask(String mediaSrc, String topic) {
        this.mMediaSrc = mediaSrc;
        this.mTopic = topic;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // If no news exists for the topic, the task ends without a request or a broadcast.
        final News news = DbManager.getInstance().getNewsWithTopic(mTopic);
        if(news != null) {
            final String filepath = MediaUtils.Storage.getStoragePath(MessageType.VIDEO, mMediaSrc);
            // A path with a ".." segment is marked failed before any request is made.
            if (hasParentReference(filepath)) {
                news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                DbManager.getInstance().insertNews(news, false);
                MessageBroadcaster.broadcastNewsUpdated(mTopic);
                return null;
            }
            final Request request = new Request.Builder()
                    .url(MediaUtils.getNewsMediaGetUrl(mMediaSrc, mTopic))
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .build();
            // The request is asynchronous; the callbacks run after doInBackground has returned
            // null.
            HttpClient.getInstance().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    DbManager.getInstance().insertNews(news, false);
                    MessageBroadcaster.broadcastNewsUpdated(mTopic);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    switch (response.code()) {
                        case 200:
                            final File file = new File(filepath);
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs(); // If the parent dir happens not to exist create dirs
                            }
                            try {
                                FileOutputStream out = new FileOutputStream(filepath);
                                try {
                                    // bytes() loads the whole body into one array before it is
                                    // written, so memory use grows with the size of the video.
                                    out.write(response.body().bytes());
                                } finally {
                                    out.flush();
                                    out.close();
                                }
                            } catch (IOException e) {
                                // On a write failure the response is closed, the partial file is
                                // deleted and the news is marked failed. return skips the success
                                // steps.
                                response.close();
                                file.delete();
                                news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                                DbManager.getInstance().insertNews(news, false);
                                MessageBroadcaster.broadcastNewsUpdated(mTopic);
                                return;
                            }
                            // On success the media source is set to mMediaSrc, the file is passed
                            // to the media scanner and an update is broadcast.
                            news.getMedia().setSrc(mMediaSrc);
                            news.setMediaDownloadStatus(MediaDownloadStatus.DOWNLOADED);
                            DbManager.getInstance().insertNews(news, false);
                            File newsheaderImage = new File(filepath);
                            MyApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newsheaderImage)));
                            MessageBroadcaster.broadcastNewsUpdated(mTopic);
                            break;
                        // A 404 and every other status code other than 200 take the same failure
                        // path.
                        case 404:
                        default:
                            response.close();
                            news.setMediaDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                            DbManager.getInstance().insertNews(news, false);
                            MessageBroadcaster.broadcastNewsUpdated(mTopic);
                            break;
                    }
                }
            });
        }
        return null;
    }

    /**
     * Splits the path on "/" and "\" and returns true only for a segment that is exactly ".."; a
     * null path returns false.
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
