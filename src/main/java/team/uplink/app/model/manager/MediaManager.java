package team.uplink.app.model.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.asynctasks.GetChatMediaTask;
import team.uplink.app.model.asynctasks.GetDataTask;
import team.uplink.app.model.asynctasks.GetMediaTask;
import team.uplink.app.model.asynctasks.GetNewsVideoTask;
import team.uplink.app.model.asynctasks.GetProfileImageTask;
import team.uplink.app.model.helper.CryptoHelper;
import team.uplink.app.model.helper.RealPathUtil;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.UploadType;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;

/**
 * media Manager used for all media transmitting tasks.
 */
public class MediaManager {

    public static final String PREVIEW_SUFFIX = "-preview.jpeg";
    /**
     * A lazily created singleton; getInstance has no synchronization, so it must be called from
     * one thread to keep a single instance.
     */
    private static MediaManager sMediaManager;

    /**
     * These paths are only held in memory and are lost when the process ends.
     */
    private String mLastVideoTakenPath, mLastPictureTakenPath;


    private MediaManager() {
    }

    /**
     * get instance of media manager.
     *
     * @return MediaManager instance
     */
    public static MediaManager getInstance() {
        if (sMediaManager == null) {
            sMediaManager = new MediaManager();
        }
        return sMediaManager;
    }

    /**
     * returns the path of the last taken picture in app.
     *
     * @return path of the last picture
     */
    public String getLastPictureTakenPath() {
        return mLastPictureTakenPath;
    }

    /**
     * sets the path of the last taken picture in app.
     *
     * @param path path of the last picture
     */
    public void setLastPictureTakenPath(String path) {
        this.mLastPictureTakenPath = path;
    }

    /**
     * returns the path of the last taken video in app.
     *
     * @return path of the last video
     */
    public String getLastVideoTakenPath() {
        return mLastVideoTakenPath;
    }

    /**
     * sets the path of the last taken video in app.
     *
     * @param path path of the last Video
     */
    public void setLastVideoTakenPath(String path) {
        this.mLastVideoTakenPath = path;
    }

    /**
     * Uploads profile image of user with given user id to server.
     * The image is first stored in the cache directory with a temp file, then uploaded.
     *
     * @param userId         id of logged in user
     * @param profileImgPath path of the chosen image
     */
    public void uploadUserProfileImg(String userId, String profileImgPath) {
        try {
            Context context = MyApplication.getContext();
            //store image in cache directory
            File cacheDirectory = context.getCacheDir();
            // The salted prefix gives each upload a distinct temp file. The suffix has no dot, so
            // the name ends in "jpg" rather than ".jpg".
            File tempFile = File.createTempFile(CryptoHelper.getSalt(), "jpg", cacheDirectory);

            Bitmap myBitmap = MediaUtils.getScaledBitmap(profileImgPath);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tempFile.getAbsolutePath());
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                if (fos != null) fos.close();
            }

            // Upload file
            new MultipartUploadRequest(context, MediaUtils.getUserProfileUrl(userId))
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addFileToUpload(tempFile.getAbsolutePath(), "ppic", null, "image/*")
                    .setMaxRetries(3)
                    .setUploadID(userId)
                    .setNotificationConfig((context1, uploadId) ->
                            MediaUtils.getUploadNotificationConfig(userId, UploadType.USER_PROFILE))
                    .startUpload();

            //release bitmap
            myBitmap.recycle();

        } catch (Exception e) {
            // Any failure, including an unreadable source or a failed write, is reported only as a
            // generic image error.
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.IMAGE);
        }
    }

    /**
     * Uploads profile image of the group with given group id to server.
     * The image is first stored in the cache directory with a temp file, then uploaded.
     *
     * @param groupId        id which identifies the group
     * @param profileImgPath path of the chosen image
     */
    public void uploadGroupProfileImg(String groupId, String profileImgPath) {
        try {
            Context context = MyApplication.getContext();
            //store image in cache directory
            File cacheDirectory = context.getCacheDir();
            // Like the user image, this temp file goes to the cache directory, which the system
            // may clear on low storage.
            File tempFile = File.createTempFile(CryptoHelper.getSalt(), "jpg", cacheDirectory);

            Bitmap myBitmap = MediaUtils.getScaledBitmap(profileImgPath);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tempFile.getAbsolutePath());
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                if (fos != null) fos.close();
            }

            // Upload file
            new MultipartUploadRequest(context, MediaUtils.getGroupProfileUrl(groupId))
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addParameter("topic", groupId)
                    .addFileToUpload(tempFile.getAbsolutePath(), "gpic", null, "image/*")
                    .setMaxRetries(3)
                    .setUploadID(groupId)
                    .setNotificationConfig((context1, uploadId) ->
                            MediaUtils.getUploadNotificationConfig(groupId, UploadType.GROUP_PROFILE))
                    .startUpload();

            //release bitmap
            myBitmap.recycle();

        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.IMAGE);
        }
    }

    /**
     * Sends media message to server.
     * Message ID is used as NotificationID.
     *
     * @param chatMsg   ChatMessage to send
     * @param filePaths updated newPath of the uploaded file if put from library
     */
    public void sendMediaMessage(MediaMessage chatMsg, String filePaths) {
        String mediaName;

        // With no replacement path, the name is everything after the last separator of the
        // message's own media name. A path ending in the separator, such as "dir/", keeps the
        // whole string so the name is never empty.
        if (filePaths == null || filePaths.length() == 0) {
            int slash = chatMsg.getMediaName().lastIndexOf(File.separator);
            if (slash >= 0 && slash < chatMsg.getMediaName().length() - 1) {
                mediaName = chatMsg.getMediaName().substring(slash + 1);
            } else {
                mediaName = chatMsg.getMediaName();
            }
        } else //file has been put from library -> use new path
        {
            // Same rule on the library path: "a/b/c.png" gives "c.png", while "a/b/" or a bare
            // "c.png" is used as it stands.
            int slash = filePaths.lastIndexOf(File.separator);
            if (slash >= 0 && slash < filePaths.length() - 1) {
                mediaName = filePaths.substring(slash + 1);
            } else {
                mediaName = filePaths;
            }
        }

        // mediaName is always assigned above, so this only guards against a null media name
        // passing through unchanged.
        if (mediaName != null) {

            switch (chatMsg.getType()) {
                case IMAGE:
                    Uri mediaUri = Uri.fromFile(new File(chatMsg.getMediaSrc()));
                    String mediaUriMime = RealPathUtil.getMimeType(mediaUri);
                    Uri mediaUri2 = Uri.fromFile(new File(mediaName));
                    String mediaUriMime2 = RealPathUtil.getMimeType(mediaUri2);

                    // An upload goes out as a GIF if either the source file or the chosen name has
                    // the GIF mime type. Only non-GIF images are rescaled and re-encoded as JPEG,
                    // which would otherwise flatten an animation.
                    if (!"image/gif".equals(mediaUriMime) && !"image/gif".equals(mediaUriMime2)) {
                        sendImageMessage(chatMsg.getMediaSrc(), chatMsg.getTopic(), chatMsg.getId(), mediaName,
                                chatMsg.getQuotedMessageId(), chatMsg.getText());
                    } else {
                        sendGifMessage(chatMsg.getMediaSrc(), chatMsg.getTopic(), chatMsg.getId(), mediaName,
                                chatMsg.getQuotedMessageId(), chatMsg.getText());
                        break;
                    }
                    break;
                case FILE:
                    sendFileMessage(chatMsg.getMediaSrc(), chatMsg.getTopic(), chatMsg.getId(), mediaName,
                            chatMsg.getQuotedMessageId(), chatMsg.getText());
                    break;
                case VIDEO:
                    sendVideoMessage(chatMsg.getMediaSrc(), chatMsg.getTopic(), chatMsg.getId(), mediaName,
                            chatMsg.getQuotedMessageId(), chatMsg.getText());
                    break;
            }
        }
    }

    /**
     * sends a file message.
     *
     * @param filePath File path of the attachment
     * @param topic    topic of the Message
     * @param id       id of the Message
     * @param fileName file name of the Message
     * @param qId      id of the quoted message
     * @param text     text of the Message
     */
    private void sendFileMessage(String filePath, String topic, String id, String fileName, String qId, String text) {
        try {
            final Context context = MyApplication.getContext();
            final MultipartUploadRequest uploadRequest = new MultipartUploadRequest(context, MediaUtils.getChatMessagePostUrl())
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addParameter("x", topic) //topic
                    .addParameter("t", MessageType.getValue(MessageType.FILE)) //type
                    .addParameter("s", id) //id
                    .addFileToUpload(filePath, "m", fileName, null)
                    .setMaxRetries(3)
                    .setUploadID(id)
                    .setNotificationConfig((context1, uploadId) ->
                            MediaUtils.getUploadNotificationConfig(id, UploadType.CHAT_MESSAGE));
            if (qId != null) {
                uploadRequest.addParameter("q", qId);
            }
            if (text != null && text.length() > 0) {
                uploadRequest.addParameter("y", text);
            }
            uploadRequest.startUpload();
        } catch (Exception e) {
            // The upload could not be queued, so the stored message is marked failed and
            // re-inserted. The id is then broadcast so the chat can show the failed state.
            CommMessage msg = DbChatsManager.getMessage(id);
            ((MediaMessage) msg).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
            DbChatsManager.insertMessage(msg);
            MessageBroadcaster.broadcastFileUploadError(msg.getTopic(), msg.getId());
        }
    }

    /**
     * sends a video message if the video is smaller than 150 MB.
     *
     * @param filePath File path of the attachment
     * @param topic    topic of the Message
     * @param id       id of the Message
     * @param fileName file name of the Message
     * @param qId      id of the quoted message
     * @param text     text of the Message
     */
    private void sendVideoMessage(String filePath, String topic, String id, String fileName, String qId, String text) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        final Context context = MyApplication.getContext();

        // When the preference is set, the file to send is the one named after the message in the
        // cache directory if it exists, else filePath. Without the preference filePath is sent.
        if (prefs.getBoolean(context.getString(R.string.ffmpeg_supported), false)) {
            String name;
            // An empty name gets a salted ".mp4" name so the cache path does not collapse to the
            // cache directory itself.
            if (fileName.length() == 0) {
                name = CryptoHelper.getSalt() + ".mp4";
            } else {
                name = fileName;
            }
            String uploadFilePath = context.getCacheDir() + File.separator + name;

            //check if video aready exists in cache
            File videoFile = new File(uploadFilePath);

            if (videoFile.exists()) {
                // Whole megabytes are truncated, so the limit is 150 MiB: a file of 157286399
                // bytes gives 149 and is sent, while 157286400 gives 150 and is refused.
                if ((videoFile.length() / (1024 * 1024)) < 150) {
                    // Upload file
                    sendCheckedVideo(uploadFilePath, topic, id, name, qId, text);

                } else {
                    // A refusal marks the stored message as failed, saves it back, and notifies
                    // both the chat and the user with the same 150 MB limit.
                    CommMessage msg = DbChatsManager.getMessage(id);
                    ((MediaMessage) msg).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    DbChatsManager.insertMessage(msg);
                    MessageBroadcaster.broadcastFileUploadError(msg.getTopic(), msg.getId());
                    MessageBroadcaster.broadcastSnackbarMessage(String.format(context.getString(R.string.video_too_large), 150));
                }
            } else {
                // No cached copy exists, so the original file is checked and sent.
                if ((new File(filePath).length() / (1024 * 1024)) < 150) {
                    // Upload file
                    sendCheckedVideo(filePath, topic, id, fileName, qId, text);

                } else {
                    CommMessage msg = DbChatsManager.getMessage(id);
                    ((MediaMessage) msg).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                    DbChatsManager.insertMessage(msg);
                    MessageBroadcaster.broadcastFileUploadError(msg.getTopic(), msg.getId());
                    MessageBroadcaster.broadcastSnackbarMessage(String.format(context.getString(R.string.video_too_large), 150));
                }
            }
        } else {
            //check size of the video that is sent
            File videoFile = new File(filePath);

            if ((videoFile.length() / (1024 * 1024)) < 150) {
                sendCheckedVideo(filePath, topic, id, fileName, qId, text);

            } else {
                CommMessage msg = DbChatsManager.getMessage(id);
                ((MediaMessage) msg).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
                DbChatsManager.insertMessage(msg);
                MessageBroadcaster.broadcastFileUploadError(msg.getTopic(), msg.getId());
                MessageBroadcaster.broadcastSnackbarMessage(String.format(context.getString(R.string.video_too_large), 150));
            }
        }
    }

    /**
     * Uploads gif with given message id to server.
     * Message ID is used as NotificationID.
     *
     * @param gifPath path to the chosen GIF
     * @param topic   topic of the message
     * @param id      id of the message
     * @param fileName name of the media file.
     * @param qId     id of quoted message.
     * @param text    text of grouped text message.
     */
    @SuppressWarnings("ConstantConditions")
    private void sendGifMessage(String gifPath, String topic, String id, String fileName, String qId, String text) {
        try {
            final Context context = MyApplication.getContext();

            final MultipartUploadRequest uploadRequest = new MultipartUploadRequest(context, MediaUtils.getChatMessagePostUrl())
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addParameter("x", topic) //topic
                    .addParameter("t", MessageType.getValue(MessageType.IMAGE)) //type
                    .addParameter("s", id) //id
                    .addFileToUpload(gifPath, "m", fileName, null)
                    .setMaxRetries(3)
                    .setUploadID(id)
                    .setNotificationConfig((context1, uploadId) -> MediaUtils.getUploadNotificationConfig(id, UploadType.CHAT_MESSAGE));
            if (qId != null) {
                uploadRequest.addParameter("q", qId);
            }
            if (text != null && text.length() > 0) {
                uploadRequest.addParameter("y", text);
            }
            uploadRequest.startUpload();
        } catch (Exception e) {
            CommMessage msg = DbChatsManager.getMessage(id);
            ((MediaMessage) msg).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
            DbChatsManager.insertMessage(msg);
            MessageBroadcaster.broadcastFileUploadError(msg.getTopic(), msg.getId());
        }
    }

    /**
     * Uploads image with given message id to server.
     * The image is first stored in the cache directory, then uploaded.
     * Message ID is used as NotificationID.
     *
     * @param imgPath path to the chosen image
     * @param topic   topic of the message
     * @param id      id of the message
     * @param fileName name of the media file.
     * @param qId     id of quoted message.
     * @param text    text of grouped text message.
     */
    private void sendImageMessage(String imgPath, String topic, String id, String fileName, String qId, String text) {
        Log.i("image", "send image");
        try {
            final Context context = MyApplication.getContext();
            String name;
            // An empty name gets a salted ".jpg" name. The re-encoded file overwrites any cache
            // file of the same name, and the upload uses that name as its file name.
            if (fileName.length() == 0) {
                name = CryptoHelper.getSalt() + ".jpg";
            } else {
                name = fileName;
            }
            File tempFile = new File(context.getCacheDir() + File.separator + name);
            // The source is scaled and always written as JPEG at quality 100, whatever its
            // original format.
            Bitmap myBitmap = MediaUtils.getScaledBitmap(imgPath);
            FileOutputStream fos = null;
            try {
                // The stream is closed in finally so the file is flushed before the upload reads
                // it, even when compress throws.
                fos = new FileOutputStream(tempFile.getPath());
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                if (fos != null) fos.close();
            }

            final MultipartUploadRequest uploadRequest = new MultipartUploadRequest(context, MediaUtils.getChatMessagePostUrl())
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addParameter("x", topic) //topic
                    .addParameter("t", MessageType.getValue(MessageType.IMAGE)) //type
                    .addParameter("s", id) //id
                    .addFileToUpload(tempFile.getAbsolutePath(), "m", name, null)
                    .setMaxRetries(3)
                    .setUploadID(id)
                    .setNotificationConfig((context1, uploadId) ->
                            MediaUtils.getUploadNotificationConfig(id, UploadType.CHAT_MESSAGE));
            if (qId != null) {
                uploadRequest.addParameter("q", qId);
            }
            if (text != null && text.length() > 0) {
                uploadRequest.addParameter("y", text);
            }
            uploadRequest.startUpload();

            //release bitmap
            myBitmap.recycle();

        } catch (Exception e) {
            CommMessage msg = DbChatsManager.getMessage(id);
            ((MediaMessage) msg).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
            DbChatsManager.insertMessage(msg);
            MessageBroadcaster.broadcastFileUploadError(msg.getTopic(), msg.getId());
        }
    }

    /**
     * Sends a document to the server for page and news feed.
     *
     * @param filePath      path of the file, also used as upload id.
     * @param additionalTag optional tag for grouping the file.
     * @param fileName      name of the file.
     */
    @SuppressWarnings("ConstantConditions")
    public void sendDocument(String filePath, Tag additionalTag, String fileName) {
        try {
            final Context context = MyApplication.getContext();
            final MultipartUploadRequest uploadRequest = new MultipartUploadRequest(context, MediaUtils.getChatMessagePostUrl())
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addFileToUpload(filePath, "m", fileName, null)
                    .setMaxRetries(3)
                    .setUploadID(filePath)
                    .setNotificationConfig((context1, uploadId) -> MediaUtils.getUploadNotificationConfig(filePath, UploadType.DATA));
            // The tag is optional; without it the request carries no "x" topic parameter.
            if (additionalTag != null) {
                uploadRequest.addParameter("x", additionalTag.getId());
            }
            uploadRequest.startUpload();
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.CREATE_DATA);
        }
    }

    private void sendCheckedVideo(String uploadFilePath, String topic, String id, String fileName, String qId, String text) {
        final Context context = MyApplication.getContext();

        try {
            final MultipartUploadRequest uploadRequest = new MultipartUploadRequest(context, MediaUtils.getChatMessagePostUrl())
                    .setMethod("POST")
                    .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString())
                    .addParameter("x", topic) //topic
                    .addParameter("t", MessageType.getValue(MessageType.VIDEO)) //type
                    .addParameter("s", id) //id
                    .addFileToUpload(uploadFilePath, "m", fileName, null)
                    .setMaxRetries(3)
                    .setUploadID(id)
                    .setNotificationConfig((context1, uploadId) ->
                            MediaUtils.getUploadNotificationConfig(id, UploadType.CHAT_MESSAGE));
            if (qId != null) {
                uploadRequest.addParameter("q", qId);
            }
            if (text != null && text.length() > 0) {
                uploadRequest.addParameter("y", text);
            }
            uploadRequest.startUpload();
        } catch (Exception e) {
            // Like the other chat uploads, a failure here marks the stored message failed and
            // broadcasts an error.
            CommMessage msg = DbChatsManager.getMessage(id);
            ((MediaMessage) msg).setDownloadStatus(MediaDownloadStatus.TRANSMISSION_FAILED);
            DbChatsManager.insertMessage(msg);
            MessageBroadcaster.broadcastFileUploadError(msg.getTopic(), msg.getId());
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, MessageType.VIDEO);
        }
    }

    /**
     * Creates a temp file, where a media with given fileName will be stored.
     *
     * @param messageId Id of the message which uses this temp file
     * @param fileName  name of the media
     * @param type      MessageType of the media
     * @return absolute path of the temp file, or null if none was created
     */
    @SuppressWarnings("ConstantConditions")
    public String getTempFile(String messageId, String fileName, MessageType type) {
        String path = null;
        try {
            Context context = MyApplication.getContext();
            File cacheDirectory = context.getCacheDir();

            // For an empty name no file is created and null is returned; the salt result is
            // discarded.
            if (fileName.length() == 0) {
                CryptoHelper.getSalt();
            } else {
                int ind = fileName.lastIndexOf(".");

                // A dot is needed after the first character: "clip.mp4" splits into "clip" and
                // ".mp4", while ".mp4" or "clip" gives a broadcast error and null.
                if (ind > 0) {
                    // createTempFile adds random characters between prefix and suffix, so the
                    // returned path is unique and never equals the plain fileName.
                    path = File.createTempFile(fileName.substring(0, ind), fileName.substring(ind), cacheDirectory).getAbsolutePath();
                } else {
                    MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, type);
                }
            }
        } catch (Exception e) {
            MessageBroadcaster.broadcastError(StatusCode.UNKNOWN_ERROR, type);
        }
        return path;
    }

    /**
     * returns the default suffix which the file will get, if the MessageType is known.
     *
     * @param type MessageType of the media
     * @return the suffix as a String
     */
    private String getDefaultSuffix(MessageType type) {
        // Types other than these three give null.
        switch (type) {
            case IMAGE:
                return ".jpg";
            case VIDEO:
                return ".mp4";
            case FILE:
                return ".txt";
            default:
                return null;
        }
    }

    /**
     * downloads all media of a chat as ZIP file.
     *
     * @param chatId   Id of the pager or community
     * @param fileName name of ZIP file
     * @param nexus    nexus of pager or community
     * @param isGroup  true if community
     */
    public void downloadChatMedia(String chatId, String fileName, String nexus, boolean isGroup) {

        GetChatMediaTask task = new GetChatMediaTask(chatId, fileName, nexus, isGroup);
        task.execute();


    }

    /**
     * downloads a single media file.
     *
     * @param id        message id of the media image
     * @param type      MessageType
     * @param mediaPath local path to download
     * @param withLoader true if loader should be shown while downloading
     */
    public void downloadMedia(String id, MessageType type, String mediaPath, boolean withLoader) {

        GetMediaTask task = new GetMediaTask(id, type, mediaPath, withLoader);
        task.execute();

    }

    /**
     * Maps MediaType onto MessageType and always shows the loader. Any value other than the three
     * handled leaves the type null.
     */
    public void downloadMedia(String id, MediaType type, String mediaPath) {
        MessageType messageType = null;
        switch (type) {
            case IMAGE:
                messageType = MessageType.IMAGE;
                break;
            case VIDEO:
                messageType = MessageType.VIDEO;
                break;
            case FILE:
                messageType = MessageType.FILE;
                break;
        }
        downloadMedia(id, messageType, mediaPath, true);
    }

    /**
     * downloads video from latest news input.
     *
     * @param id        messageId of the video
     * @param mediaPath local path to the video
     */
    public void downloadNewsVideo(String id, String mediaPath) {

        GetNewsVideoTask task = new GetNewsVideoTask(id, mediaPath);
        task.execute();

    }

    /**
     * downloads a data added to a pager of a community.
     *
     * @param id        id of the data item
     * @param mediaPath local path to save the data to
     */
    public void downloadData(String id, String mediaPath) {

        GetDataTask task = new GetDataTask(id, mediaPath);
        task.execute();

    }


    /**
     * downloads the profile image of the given id.
     *
     * @param id   id of a user
     * @param type type of the user who is downloading
     */
    public void downloadProfileImage(String id, MessageType type) {

        GetProfileImageTask task = new GetProfileImageTask(id, type);
        task.execute();

    }

}
