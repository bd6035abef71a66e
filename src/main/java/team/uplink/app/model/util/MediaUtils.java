/*
 * Builds the JPEG byte arrays and bitmaps the app stores or sends for images and videos, the
 * authenticated HTTPS addresses of the media server, and the upload notification setup for the
 * upload service. Each URL builder reads the broker host from MyCompanyManager at call time. Each
 * Glide helper pairs such a URL with a Basic Authorization header made by getBase64AuthString from
 * MyUserManager's client id and token. The nested Storage class picks local folders by message or
 * media type and checks file names against them. Most methods read MyApplication.getContext(), so
 * they need a live application context.
 */
package team.uplink.app.model.util;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.UploadType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.ui.controller.activities.MainActivity;

public final class MediaUtils {

    /**
     * Built once, when the class is first loaded, from the package_name resource; the receiver of
     * the cancel broadcast must filter on this exact action string.
     */
    public static String INTENT_ACTION = MyApplication.getContext().getString(R.string.package_name) + ".upload.notification.action";
    public static final String ACTION_CANCEL_UPLOAD = "cancelUpload";

    public static final String PARAM_ACTION = "upload_action";
    public static final String PARAM_UPLOAD_ID = "upload_id";
    public static final String PARAM_UPLOAD_TYPE = "upload_type";

    /**
     * Thumbnails are exactly 50 by 50 pixels, whatever the source aspect ratio.
     */
    private static final int THUMBNAIL_SIZE = 50;
    /**
     * Each suffix follows the host and sets port 8042, a versioned path and, for GET URLs, the
     * opening "?" of the query; builders append the parameters directly after it.
     */
    private static final String USER_PROFILE_URL = ":8042/v1/pp?";
    private static final String GROUP_PROFILE_URL = ":8042/v1/gp?";
    private static final String MEDIA_URL = ":8042/v1/f?";
    private static final String CHAT_MESSAGE_URL = ":8042/v1/m?";
    private static final String DATA_URL = ":8042/v1/d?";
    private static final String CUSTOM_LINK_URL = ":8042/v1/l?";
    private static final String NEWS_MEDIA_URL = ":8042/v1/n?";
    private static final String OPINION_MEDIA_URL = ":8042/v1/o?";
    /**
     * Same path as DATA_URL but without the "?", since the delete request built from it carries no
     * query.
     */
    private static final String DATA_DELETE_URL = ":8042/v1/d";

    public static final String MEDIA_REQUEST_METHOD = "media_request_method";

    public static final String MEDIA_NAME = "media_name";
    public static final String MEDIA_ID = "media_id";
    public static final String MEDIA_TOPIC = "media_topic";
    public static final String MEDIA_TYPE = "media_type";

    public static final String MEDIA_REQUEST_HANDLED_INTENT = "media_request_handled_intent";
    public static final String PUBLIC_MEDIA_REQUEST_HANDLED_INTENT = "opinion_media_stored_intent";

    public static final String MEDIA_STORED_INTENT = "media_stored_intent";
    public static final String MEDIA_DOWNLOAD_PROGRESS_VALUE = "media_download_progress_value";
    public static final String MEDIA_DOWNLOAD_PROGRESS_INTENT = "media_download_progress_intent";

    /**
     * 1024 * 1024, the number of bytes in one mebibyte.
     */
    public static final int BYTES_IN_MB = 1048576;
    public static final int MAX_UPLOAD_RETRIES = 3;
    public static final int MAX_VIDEO_LENGTH = 120;


    public static final String MP3_EXTENSION = ".mp3";
    public static final String WAV_EXTENSION = ".wav";
    public static final String AAC_EXTENSION = ".aac";

    /**
     * Decodes the full file, crops it to a thumbnail and returns it as JPEG bytes after passing it
     * through getMediaByteArray with its source path.
     */
    public static byte[] getImageThumbnail(String path) {
        Bitmap img = BitmapFactory.decodeFile(path);
        // ThumbnailUtils.extractThumbnail scales and centre-crops, so a 4000x3000 photo keeps its
        // middle square rather than being squashed.
        img = ThumbnailUtils.extractThumbnail(img, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        byte[] imgByte = getMediaByteArray(path, img);
        img.recycle();
        return imgByte;
    }

    /**
     * thumbMode is handed straight to ThumbnailUtils.createVideoThumbnail, for example
     * MediaStore.Images.Thumbnails.MINI_KIND.
     */
    public static byte[] getVideoThumbnail(String path, int thumbMode) {
        Bitmap original = ThumbnailUtils.createVideoThumbnail(path, thumbMode);
        // Unlike getImageThumbnail this scales without cropping or filtering, so a 16:9 frame is
        // stretched into the 50x50 square.
        Bitmap thumbnail = Bitmap.createScaledBitmap(original, THUMBNAIL_SIZE,
                THUMBNAIL_SIZE, false);
        original.recycle();
        byte[] thumbnailByte = getMediaByteArray(path, thumbnail);
        thumbnail.recycle();

        return thumbnailByte;
    }

    /**
     * Returns a JPEG frame of the video scaled to 1920 pixels wide, keeping the aspect ratio, at
     * quality 100.
     */
    public static byte[] getVideoPreview(String path) {
        Bitmap original = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        // Multiplying before dividing keeps integer precision; for a 1280x720 frame this gives
        // 1920 * 720 / 1280 = 1080.
        int scaledHeight = 1920 * original.getHeight() / original.getWidth();
        Bitmap preview = Bitmap.createScaledBitmap(original, 1920, scaledHeight, false);
        original.recycle();

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
        byte[] previewByte = byteStream.toByteArray();
        preview.recycle();

        return previewByte;
    }

    /**
     * Hands the bitmap and its file path to ExifUtil.rotateBitmap, compresses the bitmap it
     * returns as JPEG at quality 100, then recycles both bitmaps, so callers must not draw bmp
     * afterwards.
     */
    private static byte[] getMediaByteArray(String path, Bitmap bmp) {
        Bitmap rotated = ExifUtil.rotateBitmap(path, bmp);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        rotated.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
        byte[] bytesArray = byteStream.toByteArray();
        bmp.recycle();
        rotated.recycle();

        return bytesArray;
    }

    /**
     * Decodes the preview bytes and routes them through getBlurredBitmap; a byte array that does
     * not decode gives a null bitmap.
     */
    public static Bitmap getBlurredPreviewBitmap(byte[] preview) {
        Bitmap bmp = BitmapFactory.decodeByteArray(preview, 0, preview.length);
        bmp = getBlurredBitmap(bmp);

        return bmp;
    }

    private static Bitmap getBlurredBitmap(Bitmap bmp) {
        // Blurring is currently disabled; the bitmap is returned unchanged
        return bmp;
    }

    /**
     * Decodes an image file at a reduced resolution so that neither side exceeds 1920 pixels, then
     * passes it to ExifUtil.rotateBitmap with the path.
     */
    public static Bitmap getScaledBitmap(String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
        // outHeight, which calculateInSampleSize reads next.
        options.inJustDecodeBounds = true;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(pathName, options);

        // Must be set, and inJustDecodeBounds cleared, before the second decode; otherwise the
        // full-size pixels would be loaded or no bitmap returned.
        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;

        scaledBitmap = BitmapFactory.decodeFile(pathName, options);
        scaledBitmap = ExifUtil.rotateBitmap(pathName, scaledBitmap);

        return scaledBitmap;
    }

    /**
     * Returns the smallest power of two that brings both sides to 1920 or less; for 5000x3000 it
     * halves to 2500x1500 (2) and then 1250x750 (4), returning 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Missing bounds leave width and height at 0, so the loop is skipped and 1 is returned.
        while ((width > 1920) || (height > 1920)) {
            width /= 2;
            height /= 2;
            inSampleSize *= 2;
        }


        return inSampleSize;
    }

    /**
     * Each Glide helper builds its URL from the matching builder below and attaches a fresh Basic
     * Authorization header, computed from the current credentials on each call.
     */
    public static GlideUrl getUserProfileGlideUrl(String profileId) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());
        String url = getUserProfileUrl(profileId);
        return new GlideUrl(url, builder.build());
    }

    public static GlideUrl getGroupProfileGlideUrl(String groupId) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());
        String url = getGroupProfileUrl(groupId);
        return new GlideUrl(url, builder.build());
    }

    public static GlideUrl getChatMessageGlideUrl(String messageId, String tagId) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());
        String url = getChatMessageGetUrl(messageId, tagId);
        return new GlideUrl(url, builder.build());
    }

    public static GlideUrl getDataGlideUrl(String dataUuid, String groupId) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());
        String url = getDataGetUrl(dataUuid, groupId);
        return new GlideUrl(url, builder.build());
    }

    public static String getMediaGetUrl(String mediaId) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(MyCompanyManager.getInstance().getBrokerHostName());
        sb.append(MEDIA_URL);

        sb.append("x=");
        sb.append(mediaId);

        return sb.toString();
    }

    public static GlideUrl getNewsMediaGlideUrl(String mediaId, String tagId) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());
        String url = getNewsMediaGetUrl(mediaId, tagId);
        return new GlideUrl(url, builder.build());
    }

    public static GlideUrl getOpinionMediaGlideUrl(String mediaId, String tagId) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());
        String url = getOpinionMediaGetUrl(mediaId, tagId);
        return new GlideUrl(url, builder.build());
    }


    public static GlideUrl getLinkIconGlideUrl(String linkUrl) {
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Authorization", "Basic " + getBase64AuthString());
        String url = getLinkIconGetUrl(linkUrl);
        return new GlideUrl(url, builder.build());
    }

    /**
     * Joins client id and token as "clientId:token", the user:password form that HTTP Basic
     * authentication expects, and encodes it with UTF-8.
     */
    public static String getBase64AuthString() {
        String string = MyUserManager.getInstance().getClientId() + ":" + MyUserManager.getInstance().getToken();
        // NO_WRAP keeps the result on one line; the default flags insert line breaks, which would
        // corrupt the header value.
        return Base64.encodeToString(string.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String getUserProfileUrl(String uuid) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(MyCompanyManager.getInstance().getBrokerHostName());
        sb.append(USER_PROFILE_URL);
        sb.append(uuid);

        return sb.toString();
    }

    public static String getGroupProfileUrl(String uuid) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(MyCompanyManager.getInstance().getBrokerHostName());
        sb.append(GROUP_PROFILE_URL);
        sb.append(uuid);

        return sb.toString();
    }

    public static String getChatMessageGetUrl(String messageId, String tagId) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(MyCompanyManager.getInstance().getBrokerHostName());
        sb.append(CHAT_MESSAGE_URL);

        sb.append("x=");
        sb.append(tagId);
        sb.append("&");

        sb.append("i=");
        sb.append(messageId);

        return sb.toString();
    }

    public static String getNewsMediaGetUrl(String messageId, String tagId) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(MyCompanyManager.getInstance().getBrokerHostName());
        sb.append(NEWS_MEDIA_URL);

        sb.append("x=");
        sb.append(tagId);
        sb.append("&");

        sb.append("i=");
        sb.append(messageId);

        return sb.toString();
    }

    public static String getOpinionMediaGetUrl(String messageId, String tagId) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(MyCompanyManager.getInstance().getBrokerHostName());
        sb.append(OPINION_MEDIA_URL);

        sb.append("x=");
        sb.append(tagId);
        sb.append("&");

        sb.append("i=");
        sb.append(messageId);

        return sb.toString();
    }

    /**
     * Same x and i layout as the message URLs, but the tag is optional.
     */
    public static String getDataGetUrl(String dataUuid, String tagId) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(MyCompanyManager.getInstance().getBrokerHostName());
        sb.append(DATA_URL);

        if (tagId != null) {
            sb.append("x=");
            sb.append(tagId);
            sb.append("&");
        }

        sb.append("i=");
        sb.append(dataUuid);

        return sb.toString();
    }

    /**
     * The link is URL encoded, so characters such as '&' inside it stay part of the i parameter.
     */
    public static String getLinkIconGetUrl(String linkUrl) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(MyCompanyManager.getInstance().getBrokerHostName());
        sb.append(CUSTOM_LINK_URL);

        sb.append("i=");
        sb.append(Uri.encode(linkUrl));

        // d is always "android".
        sb.append("&d=");
        sb.append("android");

        return sb.toString();
    }

    /**
     * Bare endpoint with a trailing "?" and no parameters, used as the upload target for chat
     * message media; getDataPostUrl follows the same pattern.
     */
    public static String getChatMessagePostUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(MyCompanyManager.getInstance().getBrokerHostName());
        sb.append(CHAT_MESSAGE_URL);

        return sb.toString();
    }

    public static String getDataPostUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(MyCompanyManager.getInstance().getBrokerHostName());
        sb.append(DATA_URL);

        return sb.toString();
    }

    public static String getDataDeleteUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(MyCompanyManager.getInstance().getBrokerHostName());
        sb.append(DATA_DELETE_URL);

        return sb.toString();
    }

    /**
     * Builds the four notification states the upload service shows (progress, success, error,
     * cancelled), all tapping through to MainActivity and all carrying the same cancel action for
     * this upload.
     */
    public static UploadNotificationConfig getUploadNotificationConfig(String uploadId, UploadType uploadType) {
        // Request code 1 is shared by every upload, so all notifications reuse one PendingIntent,
        // which is enough because the intent carries no upload-specific extras.
        PendingIntent clickIntent = PendingIntent.getActivity(
                MyApplication.getContext(),
                1,
                new Intent(MyApplication.getContext(), MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The cancel action's request code is uploadId.hashCode(), so uploads with different ids
        // normally get separate PendingIntents holding their own extras.
        UploadNotificationAction cancelUploadAction = new UploadNotificationAction(
                R.drawable.ic_action_cancel,
                MyApplication.getContext().getString(R.string.cancel_upload),
                getCancelUploadAction(uploadId.hashCode(), uploadId, uploadType));

        // This one list goes into every status config, so the cancel button is offered in the
        // success, error and cancelled states as well.
        ArrayList<UploadNotificationAction> actions = new ArrayList<>();
        actions.add(cancelUploadAction);

        UploadNotificationStatusConfig progress =  new UploadNotificationStatusConfig(
                MyApplication.getContext().getString(R.string.upload),
                MyApplication.getContext().getString(R.string.uploading),
                R.drawable.ic_upload,
                ContextCompat.getColor(MyApplication.getContext(), R.color.grey_light),
                BitmapFactory.decodeResource(
                        MyApplication.getContext().getResources(), R.drawable.ic_upload),
                clickIntent,
                actions,
                true,
                true);

        UploadNotificationStatusConfig success = new UploadNotificationStatusConfig(
                MyApplication.getContext().getString(R.string.upload),
                MyApplication.getContext().getString(R.string.upload_success),
                R.drawable.ic_upload_success,
                ContextCompat.getColor(MyApplication.getContext(), R.color.grey_light),
                BitmapFactory.decodeResource(
                        MyApplication.getContext().getResources(), R.drawable.ic_upload_success),
                clickIntent,
                actions,
                true,
                true);

        UploadNotificationStatusConfig error = new UploadNotificationStatusConfig(
                MyApplication.getContext().getString(R.string.upload),
                MyApplication.getContext().getString(R.string.upload_error),
                R.drawable.ic_upload_error,
                ContextCompat.getColor(MyApplication.getContext(), R.color.grey_light),
                BitmapFactory.decodeResource(
                        MyApplication.getContext().getResources(), R.drawable.ic_upload_error),
                clickIntent,
                actions,
                true
        );

        UploadNotificationStatusConfig cancelled = new UploadNotificationStatusConfig(
                MyApplication.getContext().getString(R.string.upload),
                MyApplication.getContext().getString(R.string.upload_cancelled),
                R.drawable.ic_action_cancel,
                ContextCompat.getColor(MyApplication.getContext(), R.color.grey_light),
                BitmapFactory.decodeResource(
                        MyApplication.getContext().getResources(), R.drawable.ic_action_cancel),
                clickIntent,
                actions,
                true,
                true
        );

        // The false argument comes before the four status configs, which are passed in the order
        // progress, success, error, cancelled.
        return new UploadNotificationConfig(
                UploadServiceConfig.getDefaultNotificationChannel(),
                false,
                progress,
                success,
                error,
                cancelled
        );
    }

    /**
     * The request code and extras identify the broadcast; FLAG_UPDATE_CURRENT replaces the extras
     * of an existing matching PendingIntent, so each upload passes its own request code to keep
     * its own upload id.
     */
    private static PendingIntent getCancelUploadAction(int id, String uploadId, UploadType uploadType) {
        // A broadcast intent with the shared action string; the receiver tells the cancel request
        // apart by PARAM_ACTION and finds the upload by PARAM_UPLOAD_ID and PARAM_UPLOAD_TYPE.
        Intent intent = new Intent(INTENT_ACTION);
        intent.putExtra(PARAM_ACTION, ACTION_CANCEL_UPLOAD);
        intent.putExtra(PARAM_UPLOAD_ID, uploadId);
        // The upload type travels as its getValue() form, so the receiver has to map it back to
        // UploadType.
        intent.putExtra(PARAM_UPLOAD_TYPE, uploadType.getValue());

        return PendingIntent.getBroadcast(MyApplication.getContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the local MediaMessage placed in the conversation while its file uploads; message,
     * when given, supplies only its id, passed as the last argument.
     */
    public static MediaMessage getMediaMessage(String src, MessageType type, String topic, String mediaName, CommMessage message, String id) {
        String messageId = null;

        if (message != null)
            messageId = message.getId();

        // Only IMAGE, VIDEO and FILE produce a message; every other type falls through to the null
        // return, so callers must handle null.
        switch (type) {
            case IMAGE:
            case VIDEO:
            case FILE:
                // Passes "-1" as the string id, an empty thumbnail array, UPLOADING and PENDING
                // statuses, and two clock values: milliseconds times 1000, which is microseconds,
                // and plain milliseconds.
                return new MediaMessage(type, Long.toString(-1), MyUserManager.getInstance().getClientId(), MyUserManager.getInstance().getUserId(), MyUserManager.getInstance().getUsername(), topic,
                        System.currentTimeMillis() * 1000, id, src, new byte[0], MediaDownloadStatus.UPLOADING, mediaName, MessageStatus.PENDING, System.currentTimeMillis(), null, messageId);
        }

        return null;
    }

    /**
     * A zero-length file counts as missing, so a file whose download created it but wrote nothing
     * reads as absent.
     */
    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists() && file.length() > 0;
    }

    /**
     * Case-insensitive suffix check against the three audio extensions; "Song.MP3" is true, while
     * null or a name without these endings is false.
     */
    public static boolean isAudioFile(String name) {
        if (name != null) {
            return name.toLowerCase().endsWith(AAC_EXTENSION.toLowerCase()) ||
                    name.toLowerCase().endsWith(WAV_EXTENSION.toLowerCase()) ||
                    name.toLowerCase().endsWith(MP3_EXTENSION.toLowerCase());
        }
        return false;
    }

    /**
     * Chooses app folders on shared external storage when it is mounted, and otherwise under
     * internal storage in images, videos or documents subfolders.
     */
    public static class Storage {
        public static final String IMAGES_DIR = "images";
        public static final String VIDEOS_DIR = "videos";
        public static final String FILES_DIR = "documents";

        /**
         * Always returns three folders, in the order images, videos, documents, for the storage
         * state at the time of the call.
         */
        public static List<String> getStorageFolders() {
            List<String> dirs = new ArrayList<>();

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dirs.add(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Harbor-Lane/");
                dirs.add(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/Harbor-Lane/");

                // Below KitKat there is no app-specific documents folder, so a Documents folder
                // under the external storage root is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    dirs.add(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/Harbor-Lane/");
                } else {
                    dirs.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Documents/Harbor-Lane/");
                }
            } else {
                dirs.add(MyApplication.getContext().getFilesDir() + "/" + IMAGES_DIR + "/");
                dirs.add(MyApplication.getContext().getFilesDir() + "/" + VIDEOS_DIR + "/");
                dirs.add(MyApplication.getContext().getFilesDir() + "/" + FILES_DIR + "/");
            }

            return dirs;
        }

        /**
         * Each returned folder path ends with "/", so a file name can be appended directly.
         */
        public static String getStorageFolder(MessageType type) {
            StringBuilder sb = new StringBuilder();

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                switch (type) {
                    case IMAGE:
                        sb.append(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                        break;

                    // News text, opinion and attachment media share the video folder with VIDEO.
                    case VIDEO:
                    case NEWS_TEXT:
                    case OPINION:
                    case ATTACHMENT:
                        sb.append(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath());
                        break;

                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            sb.append(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                        } else {
                            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
                            sb.append("/Documents");
                        }
                        break;
                }

                sb.append("/Harbor-Lane/");
            } else {
                // getFilesDir() returns a File, which StringBuilder appends as its path string.
                sb.append(MyApplication.getContext().getFilesDir());

                switch (type) {
                    case IMAGE:
                        sb.append("/").append(IMAGES_DIR).append("/");
                        break;

                    case VIDEO:
                    case NEWS_TEXT:
                    case OPINION:
                    case ATTACHMENT:
                        sb.append("/").append(VIDEOS_DIR).append("/");
                        break;

                    default:
                        sb.append("/").append(FILES_DIR).append("/");
                        break;
                }
            }

            return sb.toString();
        }

        /**
         * Same layout as the MessageType version, except that only VIDEO goes to the video folder
         * and every type other than IMAGE and VIDEO goes to documents.
         */
        public static String getStorageFolder(MediaType type, boolean isSecure) {
            StringBuilder sb = new StringBuilder();

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                switch (type) {
                    case IMAGE:
                        sb.append(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                        break;

                    case VIDEO:
                        sb.append(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath());
                        break;

                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            sb.append(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                        } else {
                            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
                            sb.append("/Documents");
                        }
                }

                sb.append("/Harbor-Lane/");
            } else {
                sb.append(MyApplication.getContext().getFilesDir());

                switch (type) {
                    case IMAGE:
                        sb.append("/").append(IMAGES_DIR).append("/");
                        break;

                    case VIDEO:
                        sb.append("/").append(VIDEOS_DIR).append("/");
                        break;

                    default:
                        sb.append("/").append(FILES_DIR).append("/");
                        break;
                }
            }

            return sb.toString();
        }

        /**
         * Reads the topic and type from the message and asks for the non-secure folder.
         */
        public static String getMediaMessageStorageFolder(MediaMessage media) {
            return getMediaMessageStorageFolder(media.getTopic(), media.getType(), false);
        }

        /**
         * Maps only IMAGE, VIDEO and FILE to a type folder.
         */
        static String getMediaMessageStorageFolder(String topic, MessageType type, boolean isSecure) {
            StringBuilder sb = new StringBuilder();

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                switch (type) {
                    case IMAGE:
                        sb.append(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                        break;

                    case VIDEO:
                        sb.append(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath());
                        break;

                    case FILE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            sb.append(MyApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                        } else {
                            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
                            sb.append("/Documents");
                        }
                }

                sb.append("/Harbor-Lane/");
            } else {
                sb.append(MyApplication.getContext().getFilesDir());

                switch (type) {
                    case IMAGE:
                        sb.append("/").append(IMAGES_DIR).append("/");
                        break;

                    case VIDEO:
                        sb.append("/").append(VIDEOS_DIR).append("/");
                        break;

                    case FILE:
                        sb.append("/").append(FILES_DIR).append("/");
                        break;
                }
            }

            return sb.toString();
        }

        /**
         * Returns folder + relative only when the canonical form of that path lies inside the
         * canonical folder, rejecting names that climb out with "..".
         */
        private static String appendInsideFolder(String folder, String relative) {
            String path = folder + relative;
            try {
                // Canonical paths resolve "..", "." and symbolic links, so the comparison is made
                // on real locations rather than on raw text.
                String base = new File(folder).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                // Adding a separator to the base keeps a sibling such as "/data/files/videos2"
                // from passing as inside "/data/files/videos"; an empty relative name resolves to
                // the base itself and is allowed.
                if (target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
                    return path;
            } catch (IOException e) {
                // fall through
            }
            // Reached both when the path escapes the folder and when canonicalisation throws
            // IOException, so every failure ends in IllegalArgumentException.
            throw new IllegalArgumentException("Path outside storage folder: " + relative);
        }

        /**
         * Each getStoragePath variant checks the file name with appendInsideFolder, so "../x"
         * throws instead of returning a path.
         */
        public static String getStoragePath(MessageType type, String fileName) {
            return appendInsideFolder(getStorageFolder(type), fileName);
        }

        public static String getStoragePath(MediaType type, String fileName, boolean isSecure) {
            return appendInsideFolder(getStorageFolder(type, isSecure), fileName);
        }

        public static String getStoragePath(MediaType type, String fileName) {
            return getStoragePath(type, fileName, false);
        }

        /**
         * Places the file under the documents folder, inside a subfolder named after the tag when
         * tagId names a known tag, and directly in the documents folder otherwise.
         */
        public static String getStoragePath(String fileName, String tagId) {
            StringBuilder sb = new StringBuilder();

            if (tagId != null) {
                Tag tag =  DbTagsManager.getTag(tagId);

                if (tag != null) {
                    // Spaces become underscores, so tag "Site A" and file "r.pdf" give
                    // "Site_A/r.pdf".
                    sb.append(tag.getName().replace(" ", "_"));
                    sb.append("/");
                }
            }

            sb.append(fileName);

            // The tag name is part of the checked path, so a tag name containing ".." that leads
            // out of the folder also throws.
            return appendInsideFolder(getStorageFolder(MessageType.FILE), sb.toString());
        }

        public static String getMediaMessageStoragePath(MediaMessage message, boolean isSecure) {
            return getMediaMessageStoragePath(message.getMediaSrc(), message.getTopic(), message.getType(), isSecure);
        }

        public static String getMediaMessageStoragePath(MediaMessage message) {
            return getMediaMessageStoragePath(message, false);
        }

        public static String getMediaMessageStoragePath(String fileName, String topic, MessageType type, boolean isSecure) {
            return appendInsideFolder(getMediaMessageStorageFolder(topic, type, isSecure), fileName);
        }

        /**
         * Deletes every listed path in turn, directories together with their contents.
         */
        public static void deleteFolders(List<String> dirs) {
            for (String dir : dirs)
                deleteFileOrFolder(dir);
        }

        /**
         * Deletes a file, or a folder with its whole contents; null is ignored, and results of
         * delete() are not checked, so failures stay silent.
         */
        public static void deleteFileOrFolder(String filePath) {
            if (filePath != null) {
                File file = new File(filePath);
                // listFiles() returns null for a plain file or a missing path, which skips the
                // loop and leaves only the final delete.
                File[] files = file.listFiles();

                if (files != null) {
                    for (File child : files) {
                        if (child.isDirectory())
                            deleteFileOrFolder(child.toString());
                        child.delete();
                    }
                }

                // Runs last, once the children are gone, so the now empty folder can be removed.
                file.delete();
            }
        }
    }
}
