package team.uplink.app.model.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;

/**
 * Downloads a data item (a document added to a tag's data) into local storage, to
 * MediaUtils.Storage.getStoragePath(id, tagId), and broadcasts whether it is stored.
 */
public class GetDataTask extends AsyncTask<Void, Void, Void> {

    private final String mId;
    private final String mTagId;

    /**
     * @param id    id of the data item (its file name)
     * @param tagId id of the tag the data belongs to, or null
     */
    public GetDataTask(String id, String tagId) {
        this.mId = id;
        this.mTagId = tagId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final String filepath;
        try {
            filepath = MediaUtils.Storage.getStoragePath(mId, mTagId);
        } catch (IllegalArgumentException e) {
            // a name that leads out of the storage folder is not downloaded
            MessageBroadcaster.broadcastFileStoredError(mId, mTagId);
            return null;
        }
        final Request request = new Request.Builder()
                .url(MediaUtils.getDataGetUrl(mId, mTagId))
                .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                .build();
        HttpClient.getInstance().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MessageBroadcaster.broadcastFileStoredError(mId, mTagId);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() != 200) {
                    response.close();
                    MessageBroadcaster.broadcastFileStoredError(mId, mTagId);
                    return;
                }
                final File file = new File(filepath);
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                try (InputStream in = response.body().byteStream();
                     FileOutputStream out = new FileOutputStream(file)) {
                    byte[] data = new byte[8192];
                    int readSize;
                    while ((readSize = in.read(data)) != -1) {
                        out.write(data, 0, readSize);
                    }
                } catch (IOException e) {
                    Log.e("data", "storing data " + mId + " failed", e);
                    file.delete();
                    MessageBroadcaster.broadcastFileStoredError(mId, mTagId);
                    return;
                }
                MessageBroadcaster.broadcastFileStored(mId, mTagId);
            }
        });
        return null;
    }
}
