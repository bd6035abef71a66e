/*
 * Opens the media of a tapped chat message in a matching viewer screen, and handles taps on quoted
 * messages. MediaClickListener branches on the message type: images and videos go to in-app photo
 * or video screens once their stored file exists, while files go either to an in-app PDF screen or
 * to any external app that accepts a view intent. The photo, video and PDF screens each get the
 * message id, media source and topic as intent extras. Both listeners are inner classes, so they
 * start activities from the enclosing activity instance.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.UiSettings;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.misc.ChatPdfActivity;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;

public class MessagesAcrossActivtiy extends BaseActivity {

    //region Listeners
    public class MediaClickListener {

        /**
         * Does nothing for a null message or for any type other than image, video or file. For
         * those three types the message must be a MediaMessage, or the cast throws
         * ClassCastException.
         */
        public void onClick(CommMessage message) {
            if (message != null) {
                switch (message.getType()) {
                    case IMAGE: {
                        MediaMessage mediaMessage = (MediaMessage) message;
                        // An image opens as soon as its stored file exists, whatever its download
                        // status.
                        if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false))) {
                            Intent intent = new Intent(MessagesAcrossActivtiy.this, PhotoActivity.class);
                            intent.putExtra("id", message.getId());
                            intent.putExtra("media_src", mediaMessage.getMediaSrc());
                            intent.putExtra("topic", message.getTopic());
                            intent.putExtra("type", message.getType().getValue());
                            startActivity(intent);
                        }
                        break;
                    }
                    case VIDEO: {
                        MediaMessage mediaMessage = (MediaMessage) message;
                        if (MediaUtils.fileExists(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false))) {
                            // Unlike an image, a video also needs the DOWNLOADED status, so an
                            // existing file with any other status does not open.
                            if (mediaMessage.getDownloadStatus() == MediaDownloadStatus.DOWNLOADED) {
                                Intent intent = new Intent(MessagesAcrossActivtiy.this, VideoActivity.class);
                                intent.putExtra("id", message.getId());
                                intent.putExtra("media_src", mediaMessage.getMediaSrc());
                                intent.putExtra("topic", message.getTopic());
                                intent.putExtra("type", message.getType().getValue());
                                startActivity(intent);
                            }
                        }
                        break;
                    }
                    case FILE: {
                        MediaMessage mediaMessage = (MediaMessage) message;
                        // File messages skip the file-existence check and open for these four
                        // statuses. Any other status falls to the default branch, and the tap is
                        // ignored.
                        switch (mediaMessage.getDownloadStatus()) {
                            case DOWNLOADED:
                            case UPLOADED:
                            case UPLOADING:
                            case NOT_UPLOADED: {
                                String mimeType = DataUtils.getMimeType(mediaMessage.getMediaSrc());
                                // A PDF opens in the app only when the UiSettings flag is on. The
                                // PDF screen gets no type extra, unlike the photo and video
                                // screens.
                                if (UiSettings.SHOW_PDF_IN_APP && mimeType.equalsIgnoreCase("application/pdf")) {
                                    Intent intent = new Intent(MessagesAcrossActivtiy.this, ChatPdfActivity.class);
                                    intent.putExtra("id", message.getId());
                                    intent.putExtra("media_src", mediaMessage.getMediaSrc());
                                    intent.putExtra("topic", message.getTopic());
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // FileProvider builds a content URI under the authority made
                                    // from the package name plus ".provider", and it throws
                                    // IllegalArgumentException if no declared provider covers that
                                    // path. The read grant lets the receiving app open the URI.
                                    Uri apkURI = FileProvider.getUriForFile(
                                            MyApplication.getContext(),
                                            MyApplication.getContext()
                                                    .getApplicationContext()
                                                    .getPackageName() + ".provider", new File(MediaUtils.Storage.getMediaMessageStoragePath(mediaMessage, false)));
                                    // The wildcard type lets the system offer any app that handles
                                    // view intents, rather than filtering by the MIME type
                                    // computed above.
                                    intent.setDataAndType(apkURI, "*/*");
                                    startActivity(intent);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                }
            }
        }

    }

    public class OnQuoteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The view's tag must hold a String, or the cast throws ClassCastException.
            DbChatsManager.getMessage((String) view.getTag());
        }
    }

}
