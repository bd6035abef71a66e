/*
 * Builds a GET for the user's profile URL with the Basic auth header and enqueues it on the shared
 * HTTP client, so doInBackground returns at once and the work ends on OkHttp's callback thread.
 * The image is written to the image storage path as the user id plus ".jpg", creating the folder
 * first. A network failure, a non-200 status, or an error while building the path or writing ends
 * in a broadcast with false; only a finished write broadcasts true.
 */
package team.uplink.app.model.asynctasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MessageType;

/**
 * Downloads the profile image of a user into the images folder (as "&lt;user id&gt;.jpg") and
 * broadcasts whether it was saved.
 */
public class GetProfileImageTask extends AsyncTask<Void, Void, Void> {

    private final String mId;
    private final MessageType mType;

    /**
     * @param id   id of the user whose image is downloaded
     * @param type type passed on in the saved broadcast
     */
    public GetProfileImageTask(String id, MessageType type) {
        this.mId = id;
        this.mType = type;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final Request request = new Request.Builder()
                .url(MediaUtils.getUserProfileUrl(mId))
                .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                .build();
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MessageBroadcaster.broadcastProfileImgSavedMessage(mId, -1, mType, false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any status other than 200 counts as failure; closing the unread response gives
                // its connection back to the shared pool.
                if (response.code() != 200) {
                    response.close();
                    MessageBroadcaster.broadcastProfileImgSavedMessage(mId, -1, mType, false);
                    return;
                }
                try {
                    // An IllegalArgumentException from building the path is caught below together
                    // with IOException, so it also ends in a false broadcast instead of a crash.
                    final File file = new File(MediaUtils.Storage.getStoragePath(MediaType.IMAGE, mId + ".jpg"));
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    // The body is read fully into memory before the output stream opens, so a
                    // failed read creates no file, though the folder may already exist.
                    final byte[] bytes = response.body().bytes();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(bytes);
                    }
                    // lets the media scanner index the saved image
                    MyApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    // Reached only after the write and the media scanner broadcast have both gone
                    // through.
                    MessageBroadcaster.broadcastProfileImgSavedMessage(mId, -1, mType, true);
                } catch (IOException | IllegalArgumentException e) {
                    Log.e("image", "saving profile image of " + mId + " failed", e);
                    MessageBroadcaster.broadcastProfileImgSavedMessage(mId, -1, mType, false);
                }
            }
        });
        return null;
    }
}
