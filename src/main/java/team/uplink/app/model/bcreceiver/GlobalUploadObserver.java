package team.uplink.app.model.bcreceiver;

import android.content.Context;
import android.util.Log;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;

import java.io.File;

import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

/**
 * Gets the progress and the end of every upload of the app. The upload id tells what was uploaded
 * (see MediaManager): the id of a chat message, the path of a document, or the id of the user or
 * group whose profile image it is.
 */
public class GlobalUploadObserver implements RequestObserverDelegate {

    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        MessageBroadcaster.broadcastFileUploadProgress(uploadInfo.getUploadId(), uploadInfo.getProgressPercent());
    }

    @Override
    public void onSuccess(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
        Log.i("upload", "upload done: " + uploadInfo.getUploadId());
        // a chat message is sent once its media is on the server
        if (DbChatsManager.getMessage(uploadInfo.getUploadId()) != null) {
            ChatMessageManager.mediaDeliveryComplete(uploadInfo.getUploadId());
        }
        // the own profile image: its new time keys the cached picture anew
        if (MyUserManager.getInstance().isMyUserId(uploadInfo.getUploadId())) {
            User user = DbManager.getInstance().getUser(uploadInfo.getUploadId());
            user.setImageTimestamp(System.currentTimeMillis());
            DbManager.getInstance().insertUser(user);
            MessageBroadcaster.broadcastUserUpdated(user.getId());
        }
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, Throwable exception) {
        Log.e("upload", "upload failed: " + uploadInfo.getUploadId(), exception);
        CommMessage msg = DbChatsManager.getMessage(uploadInfo.getUploadId());
        if (msg instanceof MediaMessage) {
            ((MediaMessage) msg).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
            DbChatsManager.insertMessage(msg);
            MessageBroadcaster.broadcastFileUploadError(msg.getTopic(), msg.getId());
        } else if (new File(uploadInfo.getUploadId()).isAbsolute()) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CREATE_DATA);
        } else {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.IMAGE);
        }
    }

    @Override
    public void onCompleted(Context context, UploadInfo uploadInfo) {
    }

    @Override
    public void onCompletedWhileNotObserving() {
    }
}
