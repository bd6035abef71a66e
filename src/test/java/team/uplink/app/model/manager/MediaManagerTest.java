/*
 * Runs the media paths against a live HTTPS media server, with a real MQTT login. A profile image
 * upload must show in the user list through Glide. A chat image is downloaded again into the app's
 * image folder and opened in PhotoActivity, then in another app. The failure cases cover refused
 * downloads, downloads outside the folders and an oversized video. setUp resets the database and
 * user singletons, installs the app host and records every broadcast with one of six prefixed
 * actions; tests poll that record through broadcast() and uploadedId(). The network tests call
 * connectAs first, which also sends the broker secret request the media server needs before
 * serving the client.
 */
package team.uplink.app.model.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import okhttp3.Request;
import okhttp3.Response;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.HttpClient;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.db.DatabaseHelper;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.testing.AppHost;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.user.UsersActivity;

/**
 * Media over HTTPS against the server stand-in (bash stubs/start-host.sh): uploads through the
 * upload service, downloads through the async tasks, images through Glide.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {

    /** ben's member topic of the peer group g/p/1: only he and its admin read it, so other tests' chats stay out */
    private static final String TOPIC = "g/p/1/ben";

    private MyApplication mApplication;
    /**
     * Every recorded broadcast in arrival order; guarded by its own monitor because the receiver
     * adds to it while the tests' waits read it.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        // Robolectric keeps static fields from test to test: drop the previous test's database
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mDbHelper", null);
        ReflectionHelpers.setStaticField(DbManager.class, "mDbManager", null);
        // The user singleton is dropped too, so a user id, token or login flag set by a previous
        // test does not carry over.
        ReflectionHelpers.setStaticField(MyUserManager.class, "sInstance", null);
        // Storage permission is granted up front so that downloads into the media folders are not
        // refused for lack of it.
        shadowOf(mApplication).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.install(mApplication);
        // Broadcast actions carry the company prefix, so the filter lists the prefixed names;
        // broadcast() later matches on the suffix alone.
        String prefix = MyCompanyManager.getInstance().getPrefix();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"FILE_UPLOADED_INTENT", "FILE_UPLOAD_ERROR_INTENT", "FILE_STORED_INTENT",
                "FILE_STORED_ERROR_INTENT", "MSG_STATUS", "GROUP_GET_INTENT"}) {
            filter.addAction(prefix + action);
        }
        OrderEnabledLocalBroadcastManager.getInstance(mApplication).registerReceiver(new LocalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (mBroadcasts) {
                    mBroadcasts.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
        // Glide keeps a process-wide instance; tearing it down keeps cached bitmaps or a previous
        // test's engine from being reused.
        Glide.tearDown();
    }

    @Test
    public void uploadedProfileImageIsShownInUserRow() throws Exception {
        connectAs("ben", "ben-pass-2");
        // Fetching the users stores the "ben" row that the list screen will show.
        UserMessagesManager.getUsers(null, null);
        assertTrue(AppHost.waitFor(mApplication, () -> DbManager.getInstance().getUser("ben") != null, 20000));

        // a width of this run, so the row cannot show an image of an earlier run; below 80, since
        // Robolectric's graphics leave the bitmap empty when Glide halves some odd widths above it
        int width = 40 + (int) (System.nanoTime() % 40);
        // For example a remainder of 17 gives width 57; the server's copy is then polled until it
        // reports that width, which shows the upload replaced any older image.
        MediaManager.getInstance().uploadUserProfileImg("ben", jpeg(width, 30).getAbsolutePath());
        assertTrue(AppHost.waitFor(mApplication, () -> servedWidth(MediaUtils.getUserProfileUrl("ben")) == width, 20000));

        ActivityController<UsersActivity> users = Robolectric.buildActivity(UsersActivity.class).setup();
        RecyclerView list = users.get().findViewById(R.id.users_overview_recycler_view);
        // Each poll measures and lays out the list by hand, since no window drives layout here, so
        // that the adapter binds the visible rows and Glide can fill their images.
        assertTrue(AppHost.waitFor(mApplication, () -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            ImageView row = rowImage(list, "ben");
            // the uploaded image is red; the placeholder shown until then is not
            return row != null && row.getDrawable() instanceof BitmapDrawable
                    && Color.red(((BitmapDrawable) row.getDrawable()).getBitmap().getPixel(5, 5)) > 200
                    && Color.green(((BitmapDrawable) row.getDrawable()).getBitmap().getPixel(5, 5)) < 50;
        }, 20000));
    }

    @Test
    public void chatImageDownloadsToAppFolderAndOpensInPhotoActivity() throws Exception {
        connectAs("ben", "ben-pass-2");
        GroupsManager.getMyGroups(null);
        // the groups' broadcast follows the subscriptions asked of the service (the group is stored before), and
        // the service makes them in turn: a request sent after them is answered once they are made, as the
        // upload, going over HTTP, does not wait for them
        assertTrue(AppHost.waitFor(mApplication, () -> broadcast("GROUP_GET_INTENT") != null, 20000));
        // The users are fetched as well, and the test waits for the "ben" row in the database.
        UserMessagesManager.getUsers(null, null);
        assertTrue(AppHost.waitFor(mApplication, () -> DbManager.getInstance().getUser("ben") != null, 20000));
        MediaMessage sent = sendMedia(jpeg(20, 10), MessageType.IMAGE, TOPIC);
        // Waits for the upload broadcast carrying the server's id, then reads the message back
        // from the database under that id.
        String id = uploadedId(sent);
        MediaMessage received = (MediaMessage) DbChatsManager.getMessage(id);
        String path = MediaUtils.Storage.getMediaMessageStoragePath(received);
        // as on another device: not yet loaded; the chat asks for it
        assertTrue(new File(path).delete() || !new File(path).exists());
        // Marking the message NOT_DOWNLOADED and storing it again, with its file deleted, makes it
        // look freshly received, so the download has to fetch the file.
        received.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
        DbChatsManager.insertMessage(received);
        MediaManager.getInstance().downloadChatMedia(received.getMediaSrc(), id, TOPIC, true);

        assertTrue(AppHost.waitFor(mApplication, () -> ((MediaMessage) DbChatsManager.getMessage(id)).getDownloadStatus()
                == MediaDownloadStatus.DOWNLOADED, 20000));
        assertTrue(MediaUtils.fileExists(path));
        // The file must land inside the image storage folder, not merely somewhere on disk.
        assertTrue(path.startsWith(MediaUtils.Storage.getStorageFolder(MessageType.IMAGE)));

        // PhotoActivity gets the extras a chat passes: the media source, the topic and the message
        // type's value.
        Intent intent = new Intent(mApplication, PhotoActivity.class)
                .putExtra("media_src", received.getMediaSrc()).putExtra("topic", TOPIC)
                .putExtra("type", MessageType.IMAGE.getValue());
        ActivityController<PhotoActivity> photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
        ImageView view = photo.get().findViewById(R.id.photo_view);
        assertTrue(AppHost.waitFor(mApplication, () -> view.getDrawable() instanceof BitmapDrawable, 20000));
        // Pixel (5,5) of the shown bitmap must be red, like the uploaded JPEG.
        assertTrue(Color.red(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5)) > 200);
        assertFalse(photo.get().isFinishing());

        // a tap opens it in another app through the FileProvider
        shadowOf(mApplication).clearNextStartedActivities();
        // Earlier starts were cleared, so the next started activity is the one this tap caused.
        view.performClick();
        Intent open = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The data URI's authority is the package name plus ".provider", and its path ends with
        // the media source.
        assertEquals(mApplication.getPackageName() + ".provider", open.getData().getAuthority());
        assertTrue(open.getData().getPath().endsWith(received.getMediaSrc()));
    }

    @Test
    public void refusedDownloadAndPathOutsideFoldersReachErrorBroadcast() {
        connectAs("ben", "ben-pass-2");
        // A name the server does not have must end in an error broadcast that names it in
        // FILE_STORED_SRC, with no stored broadcast at all.
        MediaManager.getInstance().downloadData("no-such-file.pdf", null);
        assertTrue(AppHost.waitFor(mApplication, () -> broadcast("FILE_STORED_ERROR_INTENT") != null, 20000));
        assertEquals("no-such-file.pdf", broadcast("FILE_STORED_ERROR_INTENT").getStringExtra("FILE_STORED_SRC"));
        assertNull(broadcast("FILE_STORED_INTENT"));

        // The first half's broadcasts are cleared so that the second wait sees only the new error.
        mBroadcasts.clear();
        // A source climbing out of the media folder with "../" must also end in an error
        // broadcast, and no file may appear under shared_prefs.
        MediaManager.getInstance().downloadData("../../../shared_prefs/x.xml", null);
        assertTrue(AppHost.waitFor(mApplication, () -> broadcast("FILE_STORED_ERROR_INTENT") != null, 20000));
        assertFalse(new File(mApplication.getFilesDir().getParent(), "shared_prefs/x.xml").exists());
    }

    /** A chat download the server refuses (here for a password changed elsewhere) is marked failed, so it can be asked again. */
    @Test
    public void refusedChatDownloadIsMarkedFailed() throws Exception {
        connectAs("ben", "ben-pass-2");
        String id = "refused-" + System.nanoTime();
        MediaMessage received = MediaUtils.getMediaMessage(id + ".jpg", MessageType.IMAGE, TOPIC, id + ".jpg", null, null);
        received.setId(id);
        received.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
        DbChatsManager.insertMessage(received);
        // Replacing the token makes the server refuse the request, which is the refusal this test
        // needs.
        MyUserManager.getInstance().setToken("changed-elsewhere");
        MediaManager.getInstance().downloadChatMedia(received.getMediaSrc(), id, TOPIC, false);

        // Waits for TRANSMISSION_FAILED on the stored message; a MSG_STATUS broadcast must have
        // been sent as well.
        assertTrue(AppHost.waitFor(mApplication, () -> ((MediaMessage) DbChatsManager.getMessage(id)).getDownloadStatus()
                == MediaDownloadStatus.TRANSMISSION_FAILED, 20000));
        assertNotNull(broadcast("MSG_STATUS"));
    }

    @Test
    public void videoOverMaxSizeIsNotSent() throws Exception {
        // Only the user id is set and no connection is made; the asserts below run right after
        // sendMediaMessage returns, with no wait.
        MyUserManager.getInstance().setUserId("ben");
        // picked in the chat from the user's files, not from the app's cache
        File picked = new File(mApplication.getFilesDir(), "long.mp4");
        try (RandomAccessFile file = new RandomAccessFile(picked, "rw")) {
            // setLength makes a file of exactly the limit without writing any data, and a file of
            // this size is already refused; the long cast keeps the megabyte product from
            // overflowing int.
            file.setLength((long) team.uplink.app.model.objects.CompanySettings.MAX_VIDEO_SIZE_MB * MediaUtils.BYTES_IN_MB);
        }
        MediaMessage sent = sendMedia(picked, MessageType.VIDEO, TOPIC);

        assertEquals(MediaDownloadStatus.TRANSMISSION_FAILED,
                ((MediaMessage) DbChatsManager.getMessage(sent.getId())).getDownloadStatus());
        assertNotNull(broadcast("FILE_UPLOAD_ERROR_INTENT"));
        picked.delete();
    }

    private void connectAs(String user, String password) {
        // Sets the id, token and login flag directly instead of going through the login screen,
        // then brings the app to the foreground and starts the MQTT service.
        MyUserManager.getInstance().setUserId(user);
        MyUserManager.getInstance().setToken(password);
        MyUserManager.getInstance().setLoggedIn(true);
        mApplication.onMoveToForeground();
        MqttServiceDelegate.startService(mApplication);
        // Allows up to 20 seconds for the connection; the broker secret request is sent only once
        // connected.
        assertTrue(AppHost.waitFor(mApplication, () -> MyUserManager.getInstance().isConnected(), 20000));
        // the media server knows a client once it has sent a request, as the app does after login
        MyMessageManager.getInstance().getBrokerSecret(null);
        // The company secret key appears once the answer has arrived, which marks the request as
        // done.
        assertTrue(AppHost.waitFor(mApplication, () -> MyCompanyManager.getInstance().getSecretKey() != null, 20000));
    }

    /** Sends a file as the chat screen does (BaseMessagingActivity.sendMediaFile). */
    private MediaMessage sendMedia(File file, MessageType type, String topic) {
        // Built from the file's path and name with the same helper the chat uses.
        MediaMessage message = MediaUtils.getMediaMessage(file.getAbsolutePath(), type, topic, file.getName(), null, null);
        // The nanoTime id serves as both message id and sender id, so uploadedId can find the
        // upload broadcast by its FILE_UPLOADED_SENDER_ID.
        String id = "local-" + System.nanoTime();
        message.setId(id);
        message.setSenderId(id);
        DbChatsManager.insertMessage(message);
        MediaManager.getInstance().sendMediaMessage(message, null);
        return message;
    }

    /** The server's id of an uploaded media message, once its echo has replaced the local one. */
    private String uploadedId(MediaMessage sent) {
        AtomicReference<String> id = new AtomicReference<>();
        assertTrue(AppHost.waitFor(mApplication, () -> {
            synchronized (mBroadcasts) {
                for (Intent intent : mBroadcasts) {
                    // A broadcast counts when its sender id is this local id and its
                    // FILE_UPLOADED_ID differs from it, meaning a new id was assigned; when
                    // several match, the last one wins.
                    if (intent.getAction().endsWith("FILE_UPLOADED_INTENT")
                            && sent.getId().equals(intent.getStringExtra("FILE_UPLOADED_SENDER_ID"))
                            && !sent.getId().equals(intent.getStringExtra("FILE_UPLOADED_ID"))) {
                        id.set(intent.getStringExtra("FILE_UPLOADED_ID"));
                    }
                }
            }
            return id.get() != null;
        }, 20000));
        return id.get();
    }

    /** The width of the image the server now serves at the url (with the app's auth), -1 if none. */
    private static int servedWidth(String url) {
        // Basic auth with the app's credentials, so the server answers as it would to the app.
        Request request = new Request.Builder().url(url)
                .addHeader("Authorization", "Basic " + MediaUtils.getBase64AuthString()).build();
        try (Response response = HttpClient.getInstance().newCall(request).execute()) {
            // Any status other than 200, a body ImageIO cannot decode (which reads as null), or an
            // IOException yields -1, so the caller's poll just keeps waiting.
            BufferedImage image = response.code() == 200 ? ImageIO.read(response.body().byteStream()) : null;
            return image == null ? -1 : image.getWidth();
        } catch (IOException e) {
            return -1;
        }
    }

    private Intent broadcast(String action) {
        // Returns the first recorded intent whose action ends with the name, whatever the prefix,
        // or null while none has arrived.
        synchronized (mBroadcasts) {
            for (Intent intent : mBroadcasts) {
                if (intent.getAction().endsWith(action)) {
                    return intent;
                }
            }
        }
        return null;
    }

    private static ImageView rowImage(RecyclerView list, String userId) {
        // Only the rows currently laid out as children are searched; a row is recognised by a tag
        // holding the user id.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i).findViewById(R.id.member_search_suggestion_item);
            if (row != null && userId.equals(row.getTag())) {
                return list.getChildAt(i).findViewById(R.id.member_search_suggestion_item_image_iv);
            }
        }
        return null;
    }

    private File jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        // Solid red, so that tests can check the red and green channels of the shown bitmap.
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, width, height);
        g.dispose();
        // The file is named after its size in the cache folder, so a second image of the same size
        // overwrites the first.
        File file = new File(mApplication.getCacheDir(), "pic-" + width + "x" + height + ".jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
