/*
 * Hosts the signed-in main screen: a bottom navigation bar and a swipeable pager whose tabs are an
 * overview plus optional opinions, news and groups pages, chosen from the user's feature flags.
 * Tab positions are computed once into static indices, and the fragment list, page titles and
 * navigation items are all built in that same order, so every position lookup relies on them
 * matching. While the activity is resumed it registers one broadcast receiver per enabled feature;
 * each receiver calls back into a handler method here, which refreshes a badge or forwards the
 * data to the fragment at the matching index on the UI thread. The selected tab is kept in default
 * shared preferences so it survives restarts.
 */
package team.uplink.app.ui.controller.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.SnackBarMessageReceiver;
import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.StatusReceiver;
import team.uplink.app.mqtt.bcreceiver.application.ApplicationCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageReceiver;
import team.uplink.app.mqtt.bcreceiver.form.AllFormsReceiver;
import team.uplink.app.mqtt.bcreceiver.form.MyFormsReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.group.GroupUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.group.RemovedUsersFromGroupReceiver;
import team.uplink.app.mqtt.bcreceiver.misc.DownloadProgressReceiver;
import team.uplink.app.mqtt.bcreceiver.news.GetNewsReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsEavesdropperReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsLikedReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsPublishedReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsReadReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.news.SpecificNewsReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.AlreadyVotedReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.MyOpinionsReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionEavesdropperReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionPublishedReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionResultsReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.VoteReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.NoteCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserUpdatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.handler.StatusHandler;
import team.uplink.app.mqtt.handler.application.ApplicationCreatedHandler;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.handler.form.FormsHandler;
import team.uplink.app.mqtt.handler.group.GroupCreatedHandler;
import team.uplink.app.mqtt.handler.group.GroupDeletedHandler;
import team.uplink.app.mqtt.handler.group.GroupUpdatedHandler;
import team.uplink.app.mqtt.handler.group.MyGroupsHandler;
import team.uplink.app.mqtt.handler.group.RemovedUsersFromGroupHandler;
import team.uplink.app.mqtt.handler.misc.DownloadProgressHandler;
import team.uplink.app.mqtt.handler.news.GetNewsHandler;
import team.uplink.app.mqtt.handler.news.NewsDeletedHandler;
import team.uplink.app.mqtt.handler.news.NewsEavesdropperHandler;
import team.uplink.app.mqtt.handler.news.NewsLikedHandler;
import team.uplink.app.mqtt.handler.news.NewsPublishedHandler;
import team.uplink.app.mqtt.handler.news.NewsReadHandler;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;
import team.uplink.app.mqtt.handler.news.SpecificNewsHandler;
import team.uplink.app.mqtt.handler.opinion.AlreadyVotedHandler;
import team.uplink.app.mqtt.handler.opinion.MyOpinionsHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionDeletedHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionEavesdropperHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionPublishedHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionResultsHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionsUpdateHandler;
import team.uplink.app.mqtt.handler.opinion.VotesHandler;
import team.uplink.app.mqtt.handler.pinboard.NoteCreatedHandler;
import team.uplink.app.mqtt.handler.user.UserUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;
import team.uplink.app.mqtt.util.MqttUtils;
import team.uplink.app.ui.controller.activities.group.CreateGroupActivity;
import team.uplink.app.ui.controller.activities.group.SelectCreateGroupActivty;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.activities.misc.SearchNewsActivity;
import team.uplink.app.ui.controller.activities.misc.SearchOpinionsActivity;
import team.uplink.app.ui.controller.fragments.group.GroupsFragment;
import team.uplink.app.ui.controller.fragments.misc.OverviewFragment;
import team.uplink.app.ui.controller.fragments.news.NewsListFragment;
import team.uplink.app.ui.controller.fragments.opinion.OpinionsFragment;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.ViewPagerFixed;

/**
 * Implements every handler interface whose receiver it binds. A receiver calls the matching handle
 * method, and that method either updates a badge on the bottom navigation or casts the entry of
 * mFragments at a computed index to its concrete fragment type. The handlers for form requests are
 * part of FormsHandler but are left empty.
 */
public class MainActivity extends BaseActivity implements MessageHandler, StatusHandler, MyGroupsHandler, GroupCreatedHandler,
                                                    GroupUpdatedHandler, GroupDeletedHandler, RemovedUsersFromGroupHandler, UserUpdatedHandler,
                                                    MyOpinionsHandler, OpinionResultsHandler, OpinionsUpdateHandler, VotesHandler, AlreadyVotedHandler,
                                                    OpinionPublishedHandler, OpinionEavesdropperHandler, OpinionDeletedHandler, NewsPublishedHandler,
                                                    GetNewsHandler, NewsEavesdropperHandler, NewsLikedHandler, NewsReadHandler, NewsUpdatedHandler,
                                                    NewsDeletedHandler, SpecificNewsHandler, NoteCreatedHandler, ApplicationCreatedHandler, FormsHandler,
                                                    DownloadProgressHandler,
                                                    MinionResponseHandler,
                                                    SnackBarMessageHandler,
                                                    ErrorMessageHandler{

    /**
     * One key serves both the default shared preferences and the saved-instance bundle, so the
     * same tab position is written to both places.
     */
    private static final String PAGE_POSITION = "MAIN_PAGE_POSITION";
    /**
     * The overview tab is always added first, so its position is fixed at 0 whatever features are
     * enabled.
     */
    public static final int MAIN_OVERVIEW_FRAGMENT_INDEX = 0;
    /**
     * Static, so values written by setFragmentIndices outlive this instance and are visible to
     * other classes. The value -1 means no position is assigned, and setFragmentIndices resets
     * the indices of disabled features to it.
     */
    public static int MAIN_OPINIONS_FRAGMENT_INDEX = -1;
    public static int MAIN_NEWS_FRAGMENT_INDEX = -1;
    public static int MAIN_GROUPS_FRAGMENT_INDEX = -1;

    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).edit();
    private ViewPagerFixed mViewPager;
    /**
     * Holds the pages in tab order, with the overview at 0 followed by the enabled optional pages.
     * MainPagerAdapter.instantiateItem overwrites entries with the instances the pager really
     * shows, so the casts in the handlers reach the live fragments.
     */
    private List<Fragment> mFragments;
    /**
     * Each receiver field is non-null only between its bind and unbind call. Unbinding sets it
     * back to null, so a second unbind, or an unbind for a feature that was never bound, does
     * nothing.
     */
    private MessageReceiver mMsgReceiver;
    private StatusReceiver statusReceiver;
    private MyGroupsReceiver mMyGroupsRcv;
    private GroupCreatedReceiver mGroupCreatedRcv;
    private GroupUpdatedReceiver mGroupUpdatedRcv;
    private GroupDeletedReceiver mGroupDeletedRcv;
    private RemovedUsersFromGroupReceiver mRemovedUsersFromGroupRcv;
    private UserUpdatedReceiver mUserUpdatedReceiver;

    private MyOpinionsReceiver mMyOpinionsReceiver;
    private OpinionResultsReceiver mOpinionsResultRcv;
    private VoteReceiver mVoteReceiver;
    private AlreadyVotedReceiver mAlreadyVotedReceiver;
    private OpinionPublishedReceiver mOpinionPublishedReceiver;
    private OpinionEavesdropperReceiver mOpinionEavesdropperReceiver;
    private OpinionDeletedReceiver mOpinionDeletedRcv;

    private NoteCreatedReceiver mNoteCreatedReceiver;
    private ApplicationCreatedReceiver mApplicationCreatedReceiver;

    private NewsPublishedReceiver mNewsPublishedRcv;
    private GetNewsReceiver mGetNewsRcv;
    private NewsEavesdropperReceiver mNewsEavesdropperReceiver;
    private NewsLikedReceiver mNewsLikedReceiver;
    private NewsReadReceiver mNewsReadReceiver;
    private NewsUpdatedReceiver mNewsUpdatedRcv;
    private NewsDeletedReceiver mNewsDeletedRcv;
    private DownloadProgressReceiver mDownloadProgressRcv;
    private MinionResponseReceiver mMinionResponseRcv;
    private SpecificNewsReceiver mSpecificNewsReceiver;
    private AllFormsReceiver mAllFormsReceiver;
    private MyFormsReceiver mMyFormsReceiver;
    private SnackBarMessageReceiver mSnackbarMessageRcv;
    private ErrorMessageReceiver   mErrorRcv;


    /**
     * Items are added in the same order as mFragments, so a navigation position is also a pager
     * position and a fragment index.
     */
    private AHBottomNavigation mBottomNavigation;
    /**
     * Set from an activity result whose user_profile_edited extra is true. The next onResume reads
     * it, refreshes the overview's user view and then clears it.
     */
    private boolean mUserChanged;
    private boolean mSuggestionCreated;
    /**
     * The menu items and the group search view stay null until onCreateOptionsMenu runs, which is
     * why the tab listener checks each one before touching it.
     */
    private MenuItem mCreateGroupItem;
    private MenuItem mMarkAsReadItem;
    private SearchView mSearchGroupView;
    private MenuItem mSearchGroupItem;
    private MenuItem mSearchItem;
    private View mLogoView;
    /**
     * The current group filter. It starts empty, is replaced on each change or submit in the group
     * search view, is passed to every GroupsFragment.update call, and is written back into the
     * search view when the user returns to the groups tab.
     */
    private String  mSearchQueryString;

    /**
     * Is true only between onCreate and the first onResume after it, so that resume can take a
     * different path from later ones.
     */
    private boolean mOnCreateCalled = false;

    /**
     * The selected tab position. Tab selection and onRestoreInstanceState change it, and onPause
     * and onSaveInstanceState store it under PAGE_POSITION.
     */
    private int mCurrentPage;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initFragments, initBottomNavigation and initActionBar look
        // up the pager, the navigation bar and the toolbar by id.
        setContentView(R.layout.activity_main);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());

        // The fallback is whatever MAIN_NEWS_FRAGMENT_INDEX holds at this point. That value is
        // read before initFragments recomputes the indices in this call.
        mCurrentPage = prefs.getInt(PAGE_POSITION, MAIN_NEWS_FRAGMENT_INDEX);
        // Any extras bundle replaces the stored page. If extras exist but have no pager_position,
        // the news index is used, not the stored preference. For example, an intent carrying
        // pager_position 2 opens tab 2 even when the preference holds 0.
        Bundle params = getIntent().getExtras();
        if (params != null) {
            mCurrentPage = params.getInt("pager_position", MAIN_NEWS_FRAGMENT_INDEX);
        }

        mSearchQueryString = "";

        // Order matters here. initFragments computes the static indices and creates mViewPager,
        // and initBottomNavigation then uses both through switchFragments. Swapping the two calls
        // would call setCurrentItem on a null pager.
        initFragments();
        initBottomNavigation();
        initActionBar();

        // Selects the page again after the action bar is set up. The same position was already
        // applied through switchFragments inside initBottomNavigation.
        mViewPager.setCurrentItem(mCurrentPage);

        // Storage permission, the battery prompt and the push token check run only for a logged-in
        // user. Without one, none of them run in this onCreate.
        if (MyUserManager.getInstance().isLoggedIn()) {

            // When write access is missing, the request is delayed. When it is already granted,
            // the else branch only checks read access and then asks about battery optimizations.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // A new Timer fires once after 500 ms, and run executes on the timer's background
                // thread, not the main thread.
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   t.cancel();
                                   // If the app is not in the foreground when the timer fires,
                                   // nothing is requested, and the battery prompt is also skipped
                                   // for this launch.
                                   if (MyApplication.isInForeground()) {
                                       Dexter.withContext(MyApplication.getContext())
                                             .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                             .withListener(new PermissionListener() {
                                                 @Override
                                                 public void onPermissionGranted(PermissionGrantedResponse response) {
                                                     // After write access is granted, read access is
                                                     // requested separately with request code 42 if it is
                                                     // still missing. The battery prompt follows without
                                                     // waiting for that answer.
                                                     if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                                         PackageManager.PERMISSION_GRANTED) {
                                                         ActivityCompat.requestPermissions(MainActivity.this,
                                                                 new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 42);
                                                     }
                                                     // The battery prompt follows whether the permission
                                                     // is granted or denied, so the user always reaches
                                                     // it in this flow.
                                                     askForWhitelisting();
                                                 }

                                                 @Override
                                                 public void onPermissionDenied(PermissionDeniedResponse response) {
                                                     // The toast is anchored on the content root, and the
                                                     // flow continues to the battery prompt as in the
                                                     // granted case.
                                                     Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                                                     askForWhitelisting();
                                                 }

                                                 @Override
                                                 public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                     // Continues straight to the system permission dialog
                                                     // without showing any rationale.
                                                     token.continuePermissionRequest();
                                                 }
                                             }).check();
                                   }
                               }
                           }, 500
                );
            } else {
                // Here write access is already held, so only read access may still be missing. It
                // is requested at once, with the same request code 42 as the delayed path.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                }
                askForWhitelisting();
            }

            // Runs on every onCreate for a logged-in user, but checkFirebaseToken itself does work
            // at most once per date.
            checkFirebaseToken();

        }

        // Tells the next onResume that it follows a fresh onCreate, so it checks custom links
        // instead of calling updateFragments.
        mOnCreateCalled = true;
    }

    /**
     * Does anything only when custom links are enabled. For a USER_CONFIG minion response,
     * handleMinionResponse refreshes the overview's custom links.
     */
    private void checkCustomLinks() {
        if (MyUserManager.getInstance().areCustomLinksEnabled()) {
            UserMessagesManager.getUserConfig(null, null, null, false, false, false, false, false, true);
        }
    }

    /**
     * Fetches the messaging token at most once per date and sends it to the server only when it
     * differs from the last token stored. Both the token and the check time go to default shared
     * preferences.
     */
    private void checkFirebaseToken() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        // -1 is returned when no check has ever been stored.
        long lastCheck = prefs.getLong(MyApplication.getContext().getString(R.string.prefs_last_firebase_token_check), -1);

        // The value stored as the last check time is this same now, so later comparisons use
        // values computed the same way.
        long now = System.currentTimeMillis() * 1000;
        // When DateHelper reports the same date as the stored check, the token is not fetched at
        // all.
        if (!DateHelper.isSameDate(lastCheck, now)) {
            FirebaseMessaging.getInstance().getToken()
               .addOnCompleteListener(task -> {
                   // A failed task writes nothing, so the next onCreate on any date tries again.
                   if (task.isSuccessful()) {
                       final SharedPreferences.Editor editor = prefs.edit();
                       String token = task.getResult();
                       String lastToken = prefs.getString(MyApplication.getContext().getString(R.string.prefs_last_firebase_token_id), "");
                       // The token is compared without regard to case. Only a token that differs
                       // is sent and stored.
                       if (!lastToken.equalsIgnoreCase(token)) {
                           // Sends the token first and records it locally after, so the stored
                           // value reflects what was handed to the message manager.
                           MyMessageManager.getInstance().sendFCMToken(null, token);
                           Log.i("main check fcm", "token updated");
                           editor.putString(MyApplication.getContext().getString(R.string.prefs_last_firebase_token_id), token);
                       }
                       // The check time is stored even when the token did not change, which is
                       // what limits fetching to once per date.
                       editor.putLong(MyApplication.getContext().getString(R.string.prefs_last_firebase_token_check), now);
                       // apply writes asynchronously and does not report failures.
                       editor.apply();
                   }
               });
        }
    }

    /**
     * Shows a one-time dialog asking the user to exempt the app from battery optimizations. It
     * does nothing once the ask_for_whitelist preference has been cleared.
     */
    private void askForWhitelisting() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());

        // Defaults to true, so the first call asks. Either dialog button clears the flag, so
        // answering either way ends the prompts for good.
        if (prefs.getBoolean("ask_for_whitelist", true)) {
            // The exemption check needs API 23, so older devices never see the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final String packageName = MyApplication.getContext().getPackageName();
                final PowerManager pm = (PowerManager) MyApplication.getContext().getSystemService(Context.POWER_SERVICE);
                // The dialog is skipped when the package is already exempt, and the flag stays set
                // in that case.
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    // Touching outside cannot close the dialog, so the user has to pick a button.
                    new MaterialDialog.Builder(this)
                            .title(R.string.whitelist_title)
                            .canceledOnTouchOutside(false)
                            .content(R.string.whitelist_text)
                            .positiveText(android.R.string.ok)
                            .negativeText(R.string.decline)
                            .onPositive((dialog, which) -> {
                                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).edit();
                                editor.putBoolean("ask_for_whitelist", false);
                                editor.apply();
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                // The system screen expects the package in a package: URI naming
                                // this app.
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivity(intent);
                            })
                            .onNegative((dialog, which) -> {
                                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).edit();
                                editor.putBoolean("ask_for_whitelist", false);
                                editor.apply();
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Handles results from screens started by this activity. Only RESULT_OK results are read, and
     * each request code maps to one refresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 312 only raises mUserChanged. The refresh itself happens in the
            // onResume that follows.
            if (requestCode == 312) {
                if (data.getBooleanExtra("user_profile_edited", false)) {
                    mUserChanged = true;
                }
            }
            else if (requestCode == 4321 && data.getStringExtra("topic") != null && mFragments.get(MAIN_NEWS_FRAGMENT_INDEX) != null) {
                // The news is loaded by topic only to confirm it is stored. Its topic is then
                // passed back to the fragment.
                News n = DbManager.getInstance().getNewsWithTopic(data.getStringExtra("topic"));
                if (n != null) {
                    ((NewsListFragment) mFragments.get(MAIN_NEWS_FRAGMENT_INDEX)).updateNews(n.getTopic());
                }
            }
            else if (requestCode == 4322 && data.getStringExtra("topic") != null && mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
                BaseOpinion o = DbManager.getInstance().getOpinionWithTopic(data.getStringExtra("topic"));
                if (o != null) {
                    ((OpinionsFragment) mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX)).updateOpinion(o.getTopic());
                }
            }
        }
    }

    /**
     * A public copy of the profile and news branches of onActivityResult, with no opinion branch
     * and no super call. It lets other code pass a result in directly.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Sets the same flag that onResume reads, so the overview refresh still waits for the
            // next resume.
            if (requestCode == 312) {
                if (data.getBooleanExtra("user_profile_edited", false)) {
                    mUserChanged = true;
                }
            }
            else if (requestCode == 4321 && data.getStringExtra("topic") != null && mFragments.get(MAIN_NEWS_FRAGMENT_INDEX) != null) {
                News n = DbManager.getInstance().getNewsWithTopic(data.getStringExtra("topic"));
                if (n != null) {
                    ((NewsListFragment) mFragments.get(MAIN_NEWS_FRAGMENT_INDEX)).updateNews(n.getTopic());
                }
            }
        }
    }

    /**
     * Builds the tab bar in the same order and under the same feature checks as initFragments and
     * MainPagerAdapter. If any of the three lists differ, positions stop matching fragments.
     */
    private void initBottomNavigation() {

        mBottomNavigation = findViewById(R.id.bottom_navigation);

        // The overview item is always added first, which matches MAIN_OVERVIEW_FRAGMENT_INDEX
        // being 0.
        mBottomNavigation.addItem(new AHBottomNavigationItem(R.string.overview, R.drawable.ic_menu, R.color.primary));
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            mBottomNavigation.addItem(new AHBottomNavigationItem(R.string.opinions, R.drawable.ic_opinions, R.color.primary));
        }
        if (MyUserManager.getInstance().areNewsEnabled()) {
            mBottomNavigation.addItem(new AHBottomNavigationItem(R.string.news, R.drawable.ic_news, R.color.primary));
        }
        if (MyUserManager.getInstance().areChatsEnabled()) {
            mBottomNavigation.addItem(new AHBottomNavigationItem(R.string.groups, R.drawable.ic_groups, R.color.primary));
        }

        mBottomNavigation.setDefaultBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));
        mBottomNavigation.setDefaultBackgroundResource(R.color.primary);
        // Keeps the bar fixed instead of letting it slide away on scroll.
        mBottomNavigation.setBehaviorTranslationEnabled(false);
        mBottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // Colored mode, with the accent color set next, controls how the selected item is drawn.
        mBottomNavigation.setColored(true);

        mBottomNavigation.setAccentColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));

        // Selects the stored tab on the bar, and switchFragments moves the pager to the same
        // position so the two agree from the start.
        mBottomNavigation.setCurrentItem(mCurrentPage);
        switchFragments(mCurrentPage);

        // Badges use white backgrounds with primary-colored text, the reverse of the bar itself.
        mBottomNavigation.setNotificationBackgroundColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
        mBottomNavigation.setNotificationTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.primary));

        // Handles both a tap on the current tab, which refreshes it, and a tap on another tab,
        // which switches page and then sets the toolbar items for the new tab.
        mBottomNavigation.setOnTabSelectedListener((position, wasSelected) -> {

            // A tap on the tab that is already selected refreshes the page but leaves the menu
            // alone.
            if (wasSelected) {
                // The feature flag is checked again here as well.
                if (mCurrentPage == MAIN_OPINIONS_FRAGMENT_INDEX && MyUserManager.getInstance().areOpinionsEnabled()) {
                    ((OpinionsFragment)mFragments.get(mCurrentPage)).setUpdating();
                }
                else if (mCurrentPage == MAIN_NEWS_FRAGMENT_INDEX && MyUserManager.getInstance().areNewsEnabled()) {
                    ((NewsListFragment)mFragments.get(mCurrentPage)).setUpdating();
                }
                else if (mCurrentPage == MAIN_GROUPS_FRAGMENT_INDEX) {
                    // The count is read under the fixed key 3, while the badge goes to the
                    // computed groups position.
                    mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.GROUPS_INDEX), mCurrentPage);
                    ((GroupsFragment)mFragments.get(mCurrentPage)).update(mSearchQueryString);
                }
                else if (mCurrentPage == MAIN_OVERVIEW_FRAGMENT_INDEX && (MyUserManager.getInstance().areApplicationsEnabled() || MyUserManager.getInstance().arePinboardsEnabled())) {
                    mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.OVERVIEW_INDEX), mCurrentPage);
                }
            }
            else {
                // The position is stored before switching, so later checks in this listener and
                // onPause see the new tab.
                mCurrentPage = position;
                switchFragments(mCurrentPage);
                // The opinions page is put into updating state only when count key 1 is above 0.
                // Otherwise it is shown as it is.
                if (mCurrentPage == MAIN_OPINIONS_FRAGMENT_INDEX && NotificationsManager.getInstance().getNotificationsInt(NotificationsManager.OPINIONS_INDEX) > 0) {
                    ((OpinionsFragment)mFragments.get(mCurrentPage)).setUpdating();
                }
                else if (mCurrentPage == MAIN_NEWS_FRAGMENT_INDEX) {
                    // With pending news under count key 2, the list refreshes. Without any,
                    // blinkNotConfirmed is called instead.
                    if (NotificationsManager.getInstance().getNotificationsInt(NotificationsManager.NEWS_INDEX) > 0) {
                        ((NewsListFragment) mFragments.get(mCurrentPage)).setUpdating();
                    }
                    else {
                        ((NewsListFragment) mFragments.get(mCurrentPage)).blinkNotConfirmed();
                    }
                }
                // Sets the toolbar items for the tab just shown. Every item is null-checked
                // because the menu may not have been created yet.
                if (mCurrentPage == MAIN_OVERVIEW_FRAGMENT_INDEX) {
                    if (mCreateGroupItem != null) {
                        mCreateGroupItem.setVisible(false);
                    }
                    if (mMarkAsReadItem != null) {
                        mMarkAsReadItem.setVisible(false);
                    }
                    if (mSearchItem != null) {
                        mSearchItem.setVisible(false);
                    }
                    if (mSearchGroupItem != null) {
                        mSearchGroupItem.setVisible(false);
                        mSearchGroupItem.collapseActionView();
                        // The group search is collapsed and the keyboard closed whenever the user
                        // leaves for a non-group tab. mSearchGroupView is assigned together with
                        // mSearchGroupItem, so it is set here.
                        hideSofKeyboard(mSearchGroupView.getWindowToken());
                    }
                }
                else if (mCurrentPage == MAIN_OPINIONS_FRAGMENT_INDEX) {
                    if (mCreateGroupItem != null) {
                        mCreateGroupItem.setVisible(false);
                    }
                    if (mMarkAsReadItem != null) {
                        mMarkAsReadItem.setVisible(false);
                    }
                    if (mSearchItem != null) {
                        mSearchItem.setVisible(true);
                    }
                    if (mSearchGroupItem != null) {
                        mSearchGroupItem.setVisible(false);
                        mSearchGroupItem.collapseActionView();
                        hideSofKeyboard(mSearchGroupView.getWindowToken());
                    }
                }
                else if (mCurrentPage == MAIN_NEWS_FRAGMENT_INDEX) {
                    if (mCreateGroupItem != null) {
                        mCreateGroupItem.setVisible(false);
                    }
                    if (mMarkAsReadItem != null) {
                        mMarkAsReadItem.setVisible(false);
                    }
                    if (mSearchItem != null) {
                        mSearchItem.setVisible(true);
                    }
                    if (mSearchGroupItem != null) {
                        mSearchGroupItem.setVisible(false);
                        mSearchGroupItem.collapseActionView();
                        hideSofKeyboard(mSearchGroupView.getWindowToken());
                    }
                }
                else if (mCurrentPage == MAIN_GROUPS_FRAGMENT_INDEX) {
                    // The create button appears only when private or one-on-one groups are
                    // enabled. Otherwise it keeps its earlier state, which the other tab branches
                    // and the menu setup leave hidden.
                    if (MyUserManager.getInstance().arePrivateGroupsEnabled() || MyUserManager.getInstance().areOneOnOneGroupsEnabled()) {
                        if (mCreateGroupItem != null) {
                            mCreateGroupItem.setVisible(true);
                        }
                    }
                    if (mMarkAsReadItem != null) {
                        mMarkAsReadItem.setVisible(true);
                    }
                    if (mSearchItem != null) {
                        mSearchItem.setVisible(false);
                    }
                    if (mSearchGroupItem != null) {
                        mSearchGroupItem.setVisible(true);
                        // Returning to groups with a stored filter expands the search and puts the
                        // query back without submitting it, so the list and the field agree again.
                        if (mSearchQueryString.length() > 0) {
                            mSearchGroupItem.expandActionView();
                            mSearchGroupView.setQuery(mSearchQueryString, false);
                        }
                    }
                }
            }
            // Returning true accepts the selection so the bar marks the tapped item.
            return true;
        });
    }

    /**
     * Creates the page fragments and the pager. The static indices must be computed first, because
     * the adapter's getItem and every handler use them to find pages in mFragments.
     */
    private void initFragments() {
        // Must run before the list is filled so the indices describe this list's order.
        setFragmentIndices();
        mFragments = new ArrayList<>();
        mFragments.add(OverviewFragment.newInstance());
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            mFragments.add(OpinionsFragment.newInstance());
        }
        if (MyUserManager.getInstance().areNewsEnabled()) {
            mFragments.add(NewsListFragment.newInstance());
        }
        if (MyUserManager.getInstance().areChatsEnabled()) {
            mFragments.add(GroupsFragment.newInstance());
        }

        // The adapter takes its count from its own title list, which is built under the same
        // feature checks as mFragments.
        mViewPager = findViewById(R.id.viewpager);
        final MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        // Swipes on the pager move the bottom bar selection through OnPageChangeListener.
        mViewPager.addOnPageChangeListener(new OnPageChangeListener());
        // A limit of 3 on each side covers the at most four tabs, so no page is torn down while
        // switching.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(pagerAdapter);
    }

    /**
     * Assigns consecutive positions after the overview to each enabled feature, in the order
     * opinions, news, groups. For example, with opinions disabled and news and chats enabled, news
     * becomes 1 and groups becomes 2. A disabled feature's index is set to -1.
     */
    private void setFragmentIndices() {
        MAIN_OPINIONS_FRAGMENT_INDEX = -1;
        MAIN_NEWS_FRAGMENT_INDEX = -1;
        MAIN_GROUPS_FRAGMENT_INDEX = -1;
        int position = MAIN_OVERVIEW_FRAGMENT_INDEX + 1;
        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            MAIN_OPINIONS_FRAGMENT_INDEX = position;
            // position is advanced only when a tab was actually assigned, so no gaps appear.
            ++position;

        }
        if (MyUserManager.getInstance().areNewsEnabled()) {
            MAIN_NEWS_FRAGMENT_INDEX = position;
            ++position;
        }
        if (MyUserManager.getInstance().areChatsEnabled()) {
            MAIN_GROUPS_FRAGMENT_INDEX = position;
        }
    }

    /**
     * Serves the pre-built fragments from mFragments and keeps that list pointing at the instances
     * the pager actually displays.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        /**
         * Built under the same conditions and order as mFragments, so indices line up and getCount
         * matches the list size.
         */
        private final List<String> mTitles;

        MainPagerAdapter(final FragmentManager fm) {
            super(fm);

            mTitles = new ArrayList<>();

            mTitles.add(MainActivity.this.getString(R.string.overview));
            if (MyUserManager.getInstance().areOpinionsEnabled()) {
                mTitles.add(MainActivity.this.getString(R.string.opinions));
            }
            if (MyUserManager.getInstance().areNewsEnabled()) {
                mTitles.add(MainActivity.this.getString(R.string.news));
            }
            if (MyUserManager.getInstance().areChatsEnabled()) {
                mTitles.add(MainActivity.this.getString(R.string.groups));
            }
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Looked up by position, so the position must be below the number of enabled tabs.
            return mTitles.get(position);
        }

        @Override
        public int getCount() {
            // The number of pages, between one and four depending on the enabled features.
            return mTitles.size();
        }

        @Override
        public Fragment getItem(final int position) {

            // Only logs when the groups page is requested. The fragment returned is the same
            // either way.
            if (position == MAIN_GROUPS_FRAGMENT_INDEX) {
                Log.i("onUpdate", "get item called");
            }

            // Returns the fragment created in initFragments. FragmentPagerAdapter calls this only
            // when it has no existing fragment for the position.
            return mFragments.get(position);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The base class may return a fragment restored by the FragmentManager instead of
            // calling getItem. Storing the returned object back keeps the handler casts aimed at
            // the fragment on screen.
            final Object obj = super.instantiateItem(container, position);
            mFragments.set(position, (Fragment) obj);
            return obj;
        }
    }

    /**
     * Keeps the bottom bar in step when the user swipes between pages instead of tapping tabs.
     */
    class OnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Setting the item on the bar is what makes a swipe update the highlighted tab.
            mBottomNavigation.setCurrentItem(position);
        }
    }

    /**
     * Only moves the pager. The bar selection and mCurrentPage are handled by the callers and by
     * OnPageChangeListener.
     */
    private void switchFragments(final int position) {
        mViewPager.setCurrentItem(position);
    }


    /**
     * Connects the screen to live updates and refreshes state that may have changed while it was
     * hidden. Receivers are bound here and unbound in onPause, so handlers only run while the
     * activity is in front.
     */
    @Override
    protected void onResume() {

        super.onResume();
        Log.i("onResume", "main");

        // If Play services are missing or outdated, the library is asked to prompt the user to fix
        // them. The rest of onResume continues either way.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) !=
            ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        }

        // Binding creates new receiver objects each time, which relies on onPause having unbound
        // and nulled the previous ones.
        bindBroadcastReceiver();
        mSuggestionCreated = false;

        // The user view is refreshed only after a profile edit was reported through an activity
        // result.
        if (mUserChanged && mFragments.get(0) != null) {
            runOnUiThread(() -> ((OverviewFragment) mFragments.get(0)).updateUserView());
        }
        // Cleared right after use so the overview refreshes once per reported edit.
        mUserChanged = false;

        // The first resume after onCreate only checks custom links. Later resumes call
        // updateFragments to catch up on changes made while paused.
        if (mOnCreateCalled) {
            checkCustomLinks();
        }
        else {
            updateFragments();
        }
        // Cleared so every later resume takes the updateFragments path.
        mOnCreateCalled = false;

        // Badges are read again on every resume, since notification counts may have changed while
        // the screen was in the background.
        updateBottomNavigation();

        // Clears all of this app's shown notifications, since the user is now looking at the main
        // screen.
        NotificationManagerCompat.from(MyApplication.getContext()).cancelAll();

        checkAppVersion();
    }

    /**
     * Sets each enabled tab's badge. For opinions the tab index is used both as the
     * NotificationsManager key and as the badge position, while news reads key 2 and groups key 3.
     * The overview badge reads key 100 and is placed at position 0.
     */
    private void updateBottomNavigation() {
        // The bar is created in onCreate, so this check only matters if the method is reached
        // before that.
        if (mBottomNavigation != null) {
            if (MyUserManager.getInstance().areOpinionsEnabled()) {
                mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(MAIN_OPINIONS_FRAGMENT_INDEX), MAIN_OPINIONS_FRAGMENT_INDEX);
            }
            if (MyUserManager.getInstance().areNewsEnabled()) {
                mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.NEWS_INDEX), MAIN_NEWS_FRAGMENT_INDEX);
            }
            if (MyUserManager.getInstance().areChatsEnabled()) {
                mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.GROUPS_INDEX), MAIN_GROUPS_FRAGMENT_INDEX);
            }
            if (MyUserManager.getInstance().areApplicationsEnabled() || MyUserManager.getInstance().arePinboardsEnabled()) {
                mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.OVERVIEW_INDEX), 0);
            }
        }
    }

    /**
     * Public variant for other classes. The same id serves as the notification key and the badge
     * position, and no null check is made on the bar.
     */
    public void updateBottomNavigation(int id) {
        mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(id), id);
    }

    /**
     * Called on every resume except the first after onCreate. It queries notification existence
     * for the opinions and news indices and refreshes the groups list with the current filter.
     */
    private void updateFragments() {

        Log.i("onUpdateFragments", "called");

        // The boolean results of these two calls are not used here.
        NotificationsManager.getInstance().doNotificationsExist(MAIN_OPINIONS_FRAGMENT_INDEX);
        NotificationsManager.getInstance().doNotificationsExist(MAIN_NEWS_FRAGMENT_INDEX);

        if (mFragments != null) {
            // The cast relies on the groups index pointing at a GroupsFragment whenever chats are
            // enabled.
            if (MyUserManager.getInstance().areChatsEnabled()) {
                Log.i("onUpdateFragments", "update groups");
                ((GroupsFragment)mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX)).update(mSearchQueryString);
            }
        }
    }

    /**
     * Receivers are unbound before the page is stored and before super.onPause, so no handler runs
     * on a paused screen.
     */
    @Override
    protected void onPause() {

        Log.i("onPause", "main");
        unbindBroadcastReceiver();

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).edit();
        // The stored page is what onCreate reads on the next launch when the intent carries no
        // extras.
        editor.putInt(PAGE_POSITION, mCurrentPage);
        editor.apply();

        super.onPause();
    }

    /**
     * Writes the page both to preferences and to the bundle, so a restart and a recreation each
     * find it.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext()).edit();
        editor.putInt(PAGE_POSITION, mCurrentPage);
        editor.apply();

        // The bundle copy is what onRestoreInstanceState applies to the bottom bar.
        outState.putInt(PAGE_POSITION, mCurrentPage);
    }

    /**
     * Restores the page after recreation. mCurrentPage comes from preferences while the bar
     * position comes from the bundle, and onSaveInstanceState wrote both with the same value.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());

        mCurrentPage = prefs.getInt(PAGE_POSITION, MAIN_NEWS_FRAGMENT_INDEX);
        mBottomNavigation.setCurrentItem(savedInstanceState.getInt(PAGE_POSITION));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu items looked up below exist only after this inflate.
        getMenuInflater().inflate(R.menu.main, menu);

        // The logo is part of the activity layout, not the menu. It is hidden while the group
        // search is expanded and shown again on collapse.
        mLogoView = findViewById(R.id.logo_iv);

        mCreateGroupItem = menu.findItem(R.id.action_new_group);
        mMarkAsReadItem = menu.findItem(R.id.action_mark_as_read);
        mSearchItem = menu.findItem(R.id.action_search);

        mSearchGroupItem = menu.findItem(R.id.action_group_search);
        // The action view is the support SearchView, so it is cast to the appcompat type imported
        // here.
        mSearchGroupView = (SearchView)mSearchGroupItem.getActionView();
        mSearchGroupView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit acts only on the groups tab with chats enabled. It stores the query,
                // filters the list and closes the keyboard. On other tabs it is ignored.
                if (mCurrentPage == MAIN_GROUPS_FRAGMENT_INDEX && MyUserManager.getInstance().areChatsEnabled()) {
                    mSearchQueryString = query;
                    ((GroupsFragment)mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX)).update(mSearchQueryString);
                    hideSofKeyboard(mSearchGroupView.getWindowToken());
                }
                // Returning true marks the submit as handled, so SearchView takes no default
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the groups list on each text change, so results follow typing without a
                // submit.
                if (mCurrentPage == MAIN_GROUPS_FRAGMENT_INDEX && MyUserManager.getInstance().areChatsEnabled()) {
                    mSearchQueryString = newText;
                    ((GroupsFragment)mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX)).update(mSearchQueryString);
                }
                return true;
            }
        });

        // Swaps the logo out while the search field is open so the field has room, and brings it
        // back on collapse.
        mSearchGroupItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                mLogoView.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                mLogoView.setVisibility(View.VISIBLE);
                return true;
            }
        });
        // Collapses the search and hides the keyboard. Returning false lets SearchView also run
        // its own close handling.
        mSearchGroupView.setOnCloseListener(() -> {
            mSearchGroupItem.collapseActionView();
            hideSofKeyboard(mSearchGroupView.getWindowToken());
            return false;
        });

        // Replaces the close button's own click handling. Tapping it collapses the search and
        // hides the keyboard through this listener.
        mSearchGroupView.findViewById(androidx.appcompat.R.id.search_close_btn).setOnClickListener(item -> {
            mSearchGroupItem.collapseActionView();
            hideSofKeyboard(mSearchGroupView.getWindowToken());
        });

        // Sets the initial toolbar items for the stored page, using the same per-tab rules as the
        // tab listener. If the page matches no enabled tab, all items keep their inflated state.
        if (mCurrentPage == MAIN_OVERVIEW_FRAGMENT_INDEX) {
            mCreateGroupItem.setVisible(false);
            mMarkAsReadItem.setVisible(false);
            mSearchItem.setVisible(false);
            mSearchGroupItem.setVisible(false);
        }
        else if (mCurrentPage == MAIN_OPINIONS_FRAGMENT_INDEX && MyUserManager.getInstance().areOpinionsEnabled()) {
            mCreateGroupItem.setVisible(false);
            mMarkAsReadItem.setVisible(false);
            mSearchItem.setVisible(true);
            mSearchGroupItem.setVisible(false);
        }
        else if (mCurrentPage == MAIN_NEWS_FRAGMENT_INDEX && MyUserManager.getInstance().areNewsEnabled()) {
            mCreateGroupItem.setVisible(false);
            mMarkAsReadItem.setVisible(false);
            mSearchItem.setVisible(true);
            mSearchGroupItem.setVisible(false);
        }
        else if (mCurrentPage == MAIN_GROUPS_FRAGMENT_INDEX && MyUserManager.getInstance().areChatsEnabled()) {

            // The groups tab swaps the general search for the in-place group search and shows
            // mark-as-read.
            mSearchItem.setVisible(false);
            mSearchGroupItem.setVisible(true);
            if (MyUserManager.getInstance().arePrivateGroupsEnabled() || MyUserManager.getInstance().areOneOnOneGroupsEnabled()) {
                mCreateGroupItem.setVisible(true);
            }
            else {
                mCreateGroupItem.setVisible(false);
            }
            mMarkAsReadItem.setVisible(true);
        }
        // Returning true makes the menu show.
        return true;
    }

    /**
     * Closes the soft keyboard for the window that the given token belongs to. Callers pass the
     * group search view's token.
     */
    private void hideSofKeyboard(IBinder window){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(window, 0);
    }

    /**
     * Lets other classes read the current group filter so their group lists match this screen's
     * search.
     */
    public String getCurrentGroupSearchString() {
        return mSearchQueryString;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each handled item returns true. Ids not listed fall through to super.
        switch (item.getItemId()) {

            // Asks for confirmation first. Only the positive button resets the group
            // notifications, and touching outside dismisses without change.
            case R.id.action_mark_as_read: {
                new MaterialDialog.Builder(this)
                        .content(R.string.mark_all_as_read)
                        .canceledOnTouchOutside(true)
                        .positiveText(android.R.string.ok)
                        .negativeText(R.string.cancel)
                        .onPositive((dialog, which) -> NotificationsManager.getInstance().resetGroupNotifications())
                        .show();
                return true;
            }
            case R.id.action_new_group: {

                // With one-on-one groups enabled the user first picks a group type. Otherwise the
                // create screen opens directly.
                if (MyUserManager.getInstance().areOneOnOneGroupsEnabled()) {
                    Intent i = new Intent(this, SelectCreateGroupActivty.class);
                    startActivity(i);
                }
                else {
                    Intent i = new Intent(this, CreateGroupActivity.class);
                    startActivity(i);
                }
                return true;
            }
            // Opens the search screen that matches the current tab. On the overview the item is
            // consumed without opening anything.
            case R.id.action_search: {
                if (mCurrentPage == MAIN_OVERVIEW_FRAGMENT_INDEX) {
                    return true;
                }
                else if (mCurrentPage == MAIN_OPINIONS_FRAGMENT_INDEX) {
                    Intent i = new Intent(this, SearchOpinionsActivity.class);
                    startActivity(i);
                }
                else if (mCurrentPage == MAIN_NEWS_FRAGMENT_INDEX) {
                    Intent i = new Intent(this, SearchNewsActivity.class);
                    startActivity(i);
                }
                else if (mCurrentPage == MAIN_GROUPS_FRAGMENT_INDEX) {
                    Intent i = new Intent(this, SearchMessagesActivity.class);
                    startActivity(i);
                }
                return true;
            }
        }
        // Items not handled above are passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void initActionBar() {

        // The toolbar from the layout becomes the action bar, which is what onCreateOptionsMenu
        // fills.
        final Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        // The title and up arrow are turned off.
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Registers one receiver per enabled feature. Status, user-updated, download-progress,
     * snackbar and error receivers are always bound. The flags are read again in
     * unbindBroadcastReceiver, so both methods must keep the same conditions.
     */
    private void bindBroadcastReceiver() {

        bindStatusReceiver();

        if (MyUserManager.getInstance().areChatsEnabled()) {
            bindMessageReceiver();
            bindMyGroupsReceiver();
            bindGroupCreatedReceiver();
            bindGroupDeletedReceiver();
            bindGroupUpdatedReceiver();
            bindRemovedUsersFromGroupReceiver();
        }

        bindUserUpdatedReceiver();

        if (MyUserManager.getInstance().areNewsEnabled()) {
            bindGetNewsReceiver();
            bindNewsPublishedReceiver();
            bindNewsEavesdropperReceiver();
            bindNewsLikedReceiver();
            bindNewsReadReceiver();
            bindNewsDeletedReceiver();
            bindNewsUpdatedReceiver();
        }

        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            bindGetOpinionsReceiver();
            bindOpinionsResultReceiver();
            bindVoteReceiver();
            bindAlreadyVotedReceiver();
            bindOpinionPublishedReceiver();
            bindOpinionEavesdropperReceiver();
            bindOpinionDeletedReceiver();
        }

        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            bindNoteCreatedReceiver();
        }

        if (MyUserManager.getInstance().areApplicationsEnabled()) {
            bindApplicationCreatedReceiver();
        }

        bindDownloadProgressReceiver();

        if (MyUserManager.getInstance().areCustomLinksEnabled()) {
            bindMinionResponseReceiver();
            bindSpecificNewsReceiver();

        }

        if (MyUserManager.getInstance().areFormsEnabled()) {
            bindAllFormsReceiver();
            bindMyFormsReceiver();
        }

        bindSnackbarMessageReceiver();

        bindErrorReceiver();
    }

    /**
     * Mirrors bindBroadcastReceiver under the same feature checks. Each unbind is guarded by a
     * null check, so calling one for a receiver that was never bound does nothing.
     */
    private void unbindBroadcastReceiver() {
        unbindStatusReceiver();

        if (MyUserManager.getInstance().areChatsEnabled()) {
            unbindMessageReceiver();
            unbindMyGroupsReceiver();
            unbindGroupCreatedReceiver();
            unbindGroupDeletedReceiver();
            unbindGroupUpdatedReceiver();
            unbindRemovedUsersFromGroupReceiver();
        }

        unbindUserUpdatedReceiver();

        if (MyUserManager.getInstance().areNewsEnabled()) {
            unbindGetNewsReceiver();
            unbindNewsPublishedReceiver();
            unbindNewsEavesdropperReceiver();
            unbindNewsLikedReceiver();
            unbindNewsReadReceiver();
            unbindNewsDeletedReceiver();
            unbindNewsUpdatedReceiver();
        }

        if (MyUserManager.getInstance().areOpinionsEnabled()) {
            unbindGetOpinionsReceiver();
            unbindOpinionsResultReceiver();
            unbindVoteReceiver();
            unbindAlreadyVotedReceiver();
            unbindOpinionPublishedReceiver();
            unbindOpinionEavesdropperReceiver();
            unbindOpinionDeletedReceiver();
        }

        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            unbindNoteCreatedReceiver();
        }

        if (MyUserManager.getInstance().areApplicationsEnabled()) {
            unbindApplicationCreatedReceiver();
        }

        unbindDownloadProgressReceiver();

        if (MyUserManager.getInstance().areCustomLinksEnabled()) {
            unbindMinionResponseReceiver();
            unbindSpecificNewsReceiver();

        }
        if (MyUserManager.getInstance().areFormsEnabled()) {
            unbindAllFormsReceiver();
            unbindMyFormsReceiver();
        }

        unbindSnackbarMessageReceiver();
        unbindErrorReceiver();
    }

    /**
     * Chat messages use a context-wide receiver protected by a permission, not the local manager,
     * so only senders holding that permission reach it. Priority 1000 places it high in ordered
     * delivery.
     */
    private void bindMessageReceiver() {
        mMsgReceiver = new MessageReceiver();
        mMsgReceiver.registerHandler(this);
        // The action name is the company prefix joined with a fixed suffix. Senders must build the
        // same string, or the receiver never fires.
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MSG_REC");
        filter.setPriority(1000);
        registerReceiver(mMsgReceiver, filter, "team.uplink.app.eurothermen.RECEIVE_BROADCAST", null);
    }

    /**
     * The handler is detached before the receiver is unregistered, then the field is nulled so a
     * repeated unbind does nothing.
     */
    private void unbindMessageReceiver() {
        if (mMsgReceiver != null) {
            mMsgReceiver.unregisterHandler(this);
            unregisterReceiver(mMsgReceiver);
            mMsgReceiver = null;
        }
    }



    /**
     * Connection status goes through the ordered local broadcast manager with no priority set. Its
     * handler in this class does nothing.
     */
    private void bindStatusReceiver() {
        statusReceiver = new StatusReceiver();
        statusReceiver.registerHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(statusReceiver, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "STATUS"));
    }

    private void unbindStatusReceiver() {
        if (statusReceiver != null) {
            statusReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    /**
     * Same bind pattern as the others: create the receiver, attach this activity as handler,
     * filter on the prefixed action at priority 1000, and register with the ordered local manager.
     */
    private void bindMyGroupsReceiver() {
        mMyGroupsRcv = new MyGroupsReceiver();
        mMyGroupsRcv.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_GET_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mMyGroupsRcv, filter);

    }

    private void unbindMyGroupsReceiver() {
        if (mMyGroupsRcv != null) {
            mMyGroupsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mMyGroupsRcv);
            mMyGroupsRcv = null;
        }
    }

    private void bindGroupCreatedReceiver() {
        mGroupCreatedRcv = new GroupCreatedReceiver();
        mGroupCreatedRcv.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_CREATE_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mGroupCreatedRcv, filter);
    }

    private void unbindGroupCreatedReceiver() {
        if (mGroupCreatedRcv != null) {
            mGroupCreatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mGroupCreatedRcv);
            mGroupCreatedRcv = null;
        }
    }

    private void bindGroupDeletedReceiver() {
        mGroupDeletedRcv = new GroupDeletedReceiver();
        mGroupDeletedRcv.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_DELETE_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mGroupDeletedRcv, filter);
    }

    private void unbindGroupDeletedReceiver() {
        if (mGroupDeletedRcv != null) {
            mGroupDeletedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mGroupDeletedRcv);
            mGroupDeletedRcv = null;
        }
    }

    private void bindGroupUpdatedReceiver() {
        mGroupUpdatedRcv = new GroupUpdatedReceiver();
        mGroupUpdatedRcv.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_UPDATE_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mGroupUpdatedRcv, filter);
    }

    private void unbindGroupUpdatedReceiver() {
        if (mGroupUpdatedRcv != null) {
            mGroupUpdatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mGroupUpdatedRcv);
            mGroupUpdatedRcv = null;
        }
    }

    private void bindRemovedUsersFromGroupReceiver() {
        mRemovedUsersFromGroupRcv = new RemovedUsersFromGroupReceiver();
        mRemovedUsersFromGroupRcv.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GROUP_REMOVED_USER_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mRemovedUsersFromGroupRcv, filter);
    }

    private void unbindRemovedUsersFromGroupReceiver() {
        if (mRemovedUsersFromGroupRcv != null) {
            mRemovedUsersFromGroupRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mRemovedUsersFromGroupRcv);
            mRemovedUsersFromGroupRcv = null;
        }
    }

    /**
     * Bound whatever the feature flags, so profile changes to the own user can always refresh the
     * overview.
     */
    private void bindUserUpdatedReceiver() {
        mUserUpdatedReceiver = new UserUpdatedReceiver();
        mUserUpdatedReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATEUSER_ADMIN_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mUserUpdatedReceiver, filter);
    }

    private void unbindUserUpdatedReceiver() {
        if (mUserUpdatedReceiver != null) {
            mUserUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mUserUpdatedReceiver);
            mUserUpdatedReceiver = null;
        }
    }

    /**
     * Like chat messages, published news arrives through a context-wide receiver guarded by a
     * permission, so unbinding must use unregisterReceiver and not the local manager.
     */
    private void bindNewsPublishedReceiver() {
        mNewsPublishedRcv = new NewsPublishedReceiver();
        mNewsPublishedRcv.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_PUBLISHED_INTENT");
        filter.setPriority(1000);
        registerReceiver(mNewsPublishedRcv, filter, "team.uplink.app.eurothermen.RECEIVE_BROADCAST", null);
    }

    private void unbindNewsPublishedReceiver() {
        if (mNewsPublishedRcv != null) {
            mNewsPublishedRcv.unregisterHandler(this);

            unregisterReceiver(mNewsPublishedRcv);
            mNewsPublishedRcv = null;
        }
    }

    private void bindGetNewsReceiver() {
        mGetNewsRcv = new GetNewsReceiver();
        mGetNewsRcv.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_NEWS_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mGetNewsRcv, filter);
    }

    private void unbindGetNewsReceiver() {
        if (mGetNewsRcv != null) {
            mGetNewsRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mGetNewsRcv);
            mGetNewsRcv = null;
        }
    }

    private void bindNewsEavesdropperReceiver() {
        mNewsEavesdropperReceiver = new NewsEavesdropperReceiver();
        mNewsEavesdropperReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_EAVESDROPPER_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mNewsEavesdropperReceiver, filter);
    }

    private void unbindNewsEavesdropperReceiver() {
        if (mNewsEavesdropperReceiver != null) {
            mNewsEavesdropperReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mNewsEavesdropperReceiver);
            mNewsEavesdropperReceiver = null;
        }
    }

    private void bindNewsLikedReceiver() {
        mNewsLikedReceiver = new NewsLikedReceiver();
        mNewsLikedReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_LIKE_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mNewsLikedReceiver, filter);
    }

    private void unbindNewsLikedReceiver() {
        if (mNewsLikedReceiver != null) {
            mNewsLikedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mNewsLikedReceiver);
            mNewsLikedReceiver = null;
        }
    }

    private void bindNewsReadReceiver() {
        mNewsReadReceiver = new NewsReadReceiver();
        mNewsReadReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_READ_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mNewsReadReceiver, filter);
    }

    private void unbindNewsReadReceiver() {
        if (mNewsReadReceiver != null) {
            mNewsReadReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mNewsReadReceiver);
            mNewsReadReceiver = null;
        }
    }

    private void bindNewsDeletedReceiver() {
        mNewsDeletedRcv = new NewsDeletedReceiver();
        mNewsDeletedRcv.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_DELETED_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mNewsDeletedRcv, filter);
    }

    private void unbindNewsDeletedReceiver() {
        if (mNewsDeletedRcv != null) {
            mNewsDeletedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mNewsDeletedRcv);
            mNewsDeletedRcv = null;
        }
    }

    private void bindNewsUpdatedReceiver() {
        mNewsUpdatedRcv = new NewsUpdatedReceiver();
        mNewsUpdatedRcv.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "NEWS_UPDATED_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mNewsUpdatedRcv, filter);
    }

    private void unbindNewsUpdatedReceiver() {
        if (mNewsUpdatedRcv != null) {
            mNewsUpdatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mNewsUpdatedRcv);
            mNewsUpdatedRcv = null;
        }
    }
    /**
     * Bound only when custom links are enabled, together with the minion receiver. The data it
     * delivers goes to the overview.
     */
    private void bindSpecificNewsReceiver() {
        mSpecificNewsReceiver = new SpecificNewsReceiver();
        mSpecificNewsReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "SPECIFIC_NEWS_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mSpecificNewsReceiver, filter);
    }

    private void unbindSpecificNewsReceiver() {
        if (mSpecificNewsReceiver != null) {
            mSpecificNewsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mSpecificNewsReceiver);
            mSpecificNewsReceiver = null;
        }
    }

    /**
     * The GET_OPINIONS action is handled by MyOpinionsReceiver, whose callback is
     * handleMyOpinions.
     */
    private void bindGetOpinionsReceiver() {
        mMyOpinionsReceiver = new MyOpinionsReceiver();
        mMyOpinionsReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_OPINIONS");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mMyOpinionsReceiver, filter);
    }

    private void unbindGetOpinionsReceiver() {
        if (mMyOpinionsReceiver != null) {
            mMyOpinionsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mMyOpinionsReceiver);
            mMyOpinionsReceiver = null;
        }
    }

    private void bindOpinionsResultReceiver() {
        mOpinionsResultRcv = new OpinionResultsReceiver();
        mOpinionsResultRcv.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_RESULTS_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mOpinionsResultRcv, filter);
    }

    private void unbindOpinionsResultReceiver() {
        if (mOpinionsResultRcv != null) {
            mOpinionsResultRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mOpinionsResultRcv);
            mOpinionsResultRcv = null;
        }
    }

    private void bindVoteReceiver() {
        mVoteReceiver = new VoteReceiver();
        mVoteReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_VOTE_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mVoteReceiver, filter);
    }

    private void unbindVoteReceiver() {
        if (mVoteReceiver != null) {
            mVoteReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mVoteReceiver);
            mVoteReceiver = null;
        }
    }

    private void bindAlreadyVotedReceiver() {
        mAlreadyVotedReceiver = new AlreadyVotedReceiver();
        mAlreadyVotedReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_ALREADY_VOTED_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mAlreadyVotedReceiver, filter);
    }

    private void unbindAlreadyVotedReceiver() {
        if (mAlreadyVotedReceiver != null) {
            mAlreadyVotedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mAlreadyVotedReceiver);
            mAlreadyVotedReceiver = null;
        }
    }

    /**
     * Published opinions use the permission-guarded context receiver like published news.
     */
    private void bindOpinionPublishedReceiver() {
        mOpinionPublishedReceiver = new OpinionPublishedReceiver();
        mOpinionPublishedReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_PUBLISHED_INTENT");
        filter.setPriority(1000);
        registerReceiver(mOpinionPublishedReceiver, filter, "team.uplink.app.eurothermen.RECEIVE_BROADCAST", null);
    }

    private void unbindOpinionPublishedReceiver() {
        if (mOpinionPublishedReceiver != null) {
            mOpinionPublishedReceiver.unregisterHandler(this);
            unregisterReceiver(mOpinionPublishedReceiver);
            mOpinionPublishedReceiver = null;
        }
    }

    private void bindOpinionEavesdropperReceiver() {
        mOpinionEavesdropperReceiver = new OpinionEavesdropperReceiver();
        mOpinionEavesdropperReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_EAVESDROPPER_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mOpinionEavesdropperReceiver, filter);
    }

    private void unbindOpinionEavesdropperReceiver() {
        if (mOpinionEavesdropperReceiver != null) {
            mOpinionEavesdropperReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mOpinionEavesdropperReceiver);
            mOpinionEavesdropperReceiver = null;
        }
    }

    private void bindOpinionDeletedReceiver() {
        mOpinionDeletedRcv = new OpinionDeletedReceiver();
        mOpinionDeletedRcv.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_DELETED_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mOpinionDeletedRcv, filter);
    }

    private void unbindOpinionDeletedReceiver() {
        if (mOpinionDeletedRcv != null) {
            mOpinionDeletedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mOpinionDeletedRcv);
            mOpinionDeletedRcv = null;
        }
    }

    /**
     * Pinboard notes come in through a context-wide receiver guarded by a permission.
     */
    private void bindNoteCreatedReceiver() {
        mNoteCreatedReceiver = new NoteCreatedReceiver();
        mNoteCreatedReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CREATE_NOTE_INTENT");
        filter.setPriority(1000);
        registerReceiver(mNoteCreatedReceiver, filter, "team.uplink.app.eurothermen.RECEIVE_BROADCAST", null);
    }

    private void unbindNoteCreatedReceiver() {
        if (mNoteCreatedReceiver != null) {
            mNoteCreatedReceiver.unregisterHandler(this);
            unregisterReceiver(mNoteCreatedReceiver);
            mNoteCreatedReceiver = null;
        }
    }

    /**
     * Same permission-guarded registration as notes, used for new applications.
     */
    private void bindApplicationCreatedReceiver() {
        mApplicationCreatedReceiver = new ApplicationCreatedReceiver();
        mApplicationCreatedReceiver.registerHandler(this);
        final IntentFilter filter =
        new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CREATE_APPLICATION_INTENT");
        filter.setPriority(1000);
        registerReceiver(mApplicationCreatedReceiver, filter, "team.uplink.app.eurothermen.RECEIVE_BROADCAST", null);
    }

    private void unbindApplicationCreatedReceiver() {
        if (mApplicationCreatedReceiver != null) {
            mApplicationCreatedReceiver.unregisterHandler(this);
            unregisterReceiver(mApplicationCreatedReceiver);
            mApplicationCreatedReceiver = null;
        }
    }

    /**
     * The only bind that first checks for an existing receiver, so a second call while bound does
     * not register a duplicate.
     */
    private void bindDownloadProgressReceiver() {
        if (mDownloadProgressRcv == null) {
            mDownloadProgressRcv = new DownloadProgressReceiver();
            mDownloadProgressRcv.registerHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .registerReceiver(mDownloadProgressRcv, new IntentFilter(
                                                     MyCompanyManager.getInstance().getPrefix() + "FILE_DOWNLOAD_PROGRESS_INTENT"));
        }
    }

    private void unbindDownloadProgressReceiver() {
        if (mDownloadProgressRcv != null) {
            mDownloadProgressRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mDownloadProgressRcv);
            mDownloadProgressRcv = null;
        }
    }

    /**
     * Feeds handleMinionResponse, which only acts on USER_CONFIG responses.
     */
    private void bindMinionResponseReceiver() {
        mMinionResponseRcv = new MinionResponseReceiver();
        mMinionResponseRcv.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                         .registerReceiver(mMinionResponseRcv, filter);
    }

    private void unbindMinionResponseReceiver() {
        if (mMinionResponseRcv != null) {
            mMinionResponseRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                                             .unregisterReceiver(mMinionResponseRcv);
            mMinionResponseRcv = null;
        }
    }

    /**
     * Delivers the full form list to handleAllForms, which only acts when forms are enabled.
     */
    private void bindAllFormsReceiver() {
        mAllFormsReceiver = new AllFormsReceiver();
        mAllFormsReceiver.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ALL_FORMS_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mAllFormsReceiver, filter);
    }

    private void unbindAllFormsReceiver() {
        if (mAllFormsReceiver != null) {
            mAllFormsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mAllFormsReceiver);
            mAllFormsReceiver = null;
        }
    }

    /**
     * Delivers the user's form ids to handleMyForms.
     */
    private void bindMyFormsReceiver() {
        mMyFormsReceiver = new MyFormsReceiver();
        mMyFormsReceiver.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_FORMS_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMyFormsReceiver, filter);
    }

    private void unbindMyFormsReceiver() {
        if (mMyFormsReceiver != null) {
            mMyFormsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMyFormsReceiver);
            mMyFormsReceiver = null;
        }
    }

    /**
     * Always bound, so errors for voting and specific news can reach handleErrorMessage on any
     * tab.
     */
    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, filter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * Always bound. Its messages go straight to a short toast on the bottom bar.
     */
    private void bindSnackbarMessageReceiver() {
        mSnackbarMessageRcv = new SnackBarMessageReceiver();
        mSnackbarMessageRcv.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mSnackbarMessageRcv, filter);
    }

    private void unbindSnackbarMessageReceiver() {
        if (mSnackbarMessageRcv != null) {
            mSnackbarMessageRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mSnackbarMessageRcv);
            mSnackbarMessageRcv = null;
        }
    }


    /**
     * Runs on the main thread through runOnUiThread, which runs at once when already on it and
     * posts otherwise. No null check is made on the groups fragment here, unlike the other group
     * handlers.
     */
    @Override
    public void handleMessage(final CommMessage message) {
        runOnUiThread(() -> {
            // The count is read under key 3 while the badge is placed at the computed groups
            // position, as in the tab listener.
            mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.GROUPS_INDEX), MAIN_GROUPS_FRAGMENT_INDEX);
            ((GroupsFragment)mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX)).update(mSearchQueryString);

        });
    }

    /**
     * Refreshes the groups badge and hands the received list to the fragment directly instead of
     * reloading it with the search filter.
     */
    @Override
    public void handleMyGroups(List<Group> groups) {
        if (mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.GROUPS_INDEX), MAIN_GROUPS_FRAGMENT_INDEX));
            runOnUiThread(() -> ((GroupsFragment) mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX)).update(groups));
        }
    }

    /**
     * Refreshes the groups badge and list. A toast tells the user they were added when someone
     * else owns the new group.
     */
    @Override
    public void handleGroupCreated(Group group) {
        if (mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> {
                mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.GROUPS_INDEX), MAIN_GROUPS_FRAGMENT_INDEX);
                ((GroupsFragment) mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX)).update(mSearchQueryString);
                // A null group or a group the user owns produces no toast, so creating your own
                // group stays silent.
                if (group != null && !MyUserManager.getInstance().isMyUserId(group.getOwnerId())) {
                    Toaster.showToastShort(mBottomNavigation, String.format(MyApplication.getContext().getString(
                            R.string.added_to_group), group.getTitle()));
                }
            });
        }
    }

    /**
     * Reloads the whole list with the current filter instead of patching the single group.
     */
    @Override
    public void handleGroupUpdated(Group group) {
        if (mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((GroupsFragment) mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX)).update(mSearchQueryString));
        }
    }

    /**
     * Removes only the deleted item by id. The title parameter is not used.
     */
    @Override
    public void handleGroupDeleted(final String groupId, String groupTitle) {
        if (mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((GroupsFragment) mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX)).deleteItem(groupId));
        }
    }

    /**
     * Always refreshes the groups badge. If the user was removed, the list is reloaded and a toast
     * explains why the group is gone. Otherwise only that group is updated.
     */
    @Override
    public void handleRemovedUsersFromGroup(String groupId, boolean myUserRemoved,
                                            List<User> removedUsers,
                                            CommMessage message) {
        if (mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> {
                mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.GROUPS_INDEX), MAIN_GROUPS_FRAGMENT_INDEX);
                if (myUserRemoved) {
                    ((GroupsFragment) mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX)).update(mSearchQueryString);
                    Toaster.showToastShort(mBottomNavigation,
                            MyApplication.getContext().getString(R.string.removed_from_group_self));
                }
                else {
                    ((GroupsFragment) mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX)).updateGroup(groupId);
                }
            });
        }
    }

    /**
     * Ignores changes to other users. Only the own profile refreshes the overview.
     */
    @Override
    public void handleUserUpdated(final String userId) {
        if (MyUserManager.getInstance().isMyUserId(userId) && mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((OverviewFragment) mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX)).updateUserView());
        }
    }

    private void updateGroupsUser(final String userId) {
        ((GroupsFragment) mFragments.get(MAIN_GROUPS_FRAGMENT_INDEX)).updateUser(userId);
    }

    /**
     * The news list loads older entries itself. This handler only signals that the request
     * finished.
     */
    @Override
    public void handleGetNews() {
        if (mFragments.get(MAIN_NEWS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((NewsListFragment) mFragments.get(MAIN_NEWS_FRAGMENT_INDEX)).addOlderNews());
        }
    }

    /**
     * A new post only updates the news badge under count key 2. The list is not refreshed until
     * the user opens or taps the tab.
     */
    @Override
    public void handleNewsPublished(final News news) {
        runOnUiThread(() -> {
            mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.NEWS_INDEX), MAIN_NEWS_FRAGMENT_INDEX);
        });
    }

    /**
     * Eavesdropper, read, like and update events all refresh a single item by topic. The other
     * parameters are not used.
     */
    @Override
    public void handleNewsEavesdropper(final String topic, final int newsId) {
        if (mFragments.get(MAIN_NEWS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((NewsListFragment) mFragments.get(MAIN_NEWS_FRAGMENT_INDEX)).updateNews(topic));
        }
    }

    @Override
    public void handleNewsRead(String topic, int newsId) {
        if (mFragments.get(MAIN_NEWS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((NewsListFragment) mFragments.get(MAIN_NEWS_FRAGMENT_INDEX)).updateNews(topic));
        }
    }

    @Override
    public void handleNewsLiked(String topic, int newsId, boolean liked) {
        if (mFragments.get(MAIN_NEWS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((NewsListFragment) mFragments.get(MAIN_NEWS_FRAGMENT_INDEX)).updateNews(topic));
        }
    }

    @Override
    public void handleNewsUpdated(final News news) {
        if (mFragments.get(MAIN_NEWS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((NewsListFragment) mFragments.get(MAIN_NEWS_FRAGMENT_INDEX)).updateNews(news.getTopic()));
        }
    }

    /**
     * Removes the item by topic instead of reloading the list.
     */
    @Override
    public void handleNewsDeleted(final String topic) {
        if (mFragments.get(MAIN_NEWS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((NewsListFragment) mFragments.get(MAIN_NEWS_FRAGMENT_INDEX))
                    .remove(topic));
        }
    }

    /**
     * News for the overview's custom links is passed to the overview only when that feature is on.
     */
    @Override
    public  void handleSpecificNews(List<News> news) {
        if (MyUserManager.getInstance().areCustomLinksEnabled() && mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((OverviewFragment) mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX))
                    .onNewsReceived(news));
        }
    }

    /**
     * The received list is not passed on. The fragment is told to add older opinions from its own
     * source.
     */
    @Override
    public void handleMyOpinions(List<BaseOpinion> opinions) {
        if (mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((OpinionsFragment) mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX))
                    .addOlderOpinions());
        }
    }

    /**
     * Unlike the handler above, this one passes the updated opinions through.
     */
    @Override
    public void handleOpinionsUpdate(List<BaseOpinion> opinions) {
        if (mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((OpinionsFragment) mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX))
                    .updateOpinions(opinions));
        }
    }

    @Override
    public void handleOpinionResults(List<OpinionResult> opinionResults) {
        if (mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() ->
                                  ((OpinionsFragment) mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX))
                                          .handleOpinionResults(opinionResults));
        }
    }

    /**
     * Forwards the new option counts for one topic so the fragment can redraw that poll.
     */
    @Override
    public void handleVote(final String topic, final List<PollOption> pollOptions) {
        if (mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() ->
                         ((OpinionsFragment) mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX))
                                 .updateVote(topic, pollOptions));
        }
    }

    /**
     * Marks a topic as voted without any toast.
     */
    @Override
    public void setVoted(final String topic) {
        if (mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() ->
                                  ((OpinionsFragment) mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX))
                                          .setVoted(topic));
        }
    }

    /**
     * Shown when the server reports an earlier single-option vote. The fragment marks that option
     * and a toast explains why the new vote was refused.
     */
    @Override
    public void handleAlreadyVoted(final String topic, final int pollOptionId) {
        if (mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> {
                              ((OpinionsFragment) mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX))
                                      .setAlreadyVoted(topic, pollOptionId);
                              Toaster.showToastShort(mBottomNavigation, MyApplication.getContext().getString(
                                      R.string.already_voted));
                          }
                         );
        }
    }

    /**
     * Overload for multi-option polls. It behaves the same but marks every returned option id.
     */
    @Override
    public void handleAlreadyVoted(final String topic, final ArrayList<Integer> pollOptionIds) {
        if (mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> {
                              ((OpinionsFragment) mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX))
                                      .setAlreadyVoted(topic, pollOptionIds);
                              Toaster.showToastShort(mBottomNavigation, MyApplication.getContext().getString(
                                      R.string.already_voted));
                          }
                         );
        }
    }


    /**
     * Only the badge changes, read under count key 1. The fragment null check still applies even
     * though the fragment itself is not touched.
     */
    @Override
    public void handleOpinionPublished(final BaseOpinion opinion) {
        if (mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> {
                mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.OPINIONS_INDEX), MAIN_OPINIONS_FRAGMENT_INDEX);
            });
        }
    }

    /**
     * Refreshes one opinion by topic. The numeric id is not used.
     */
    @Override
    public void handleOpinionEavesdropper(final String topic, final int opinionId) {
        if (mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() ->
                                  ((OpinionsFragment) mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX))
                                          .updateOpinion(topic));
        }
    }

    /**
     * Removes the opinion by topic without reloading the list.
     */
    @Override
    public void handleOpinionDeleted(final String topic) {
        if (mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
            runOnUiThread(() ->
                                  ((OpinionsFragment) mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX))
                                          .remove(topic)
                         );
        }
    }

    /**
     * Notes created by the user themselves are skipped, so only other people's notes raise the
     * pinboard badge and the overview bar badge.
     */
    @Override
    public void handleNoteCreated(final CreateNoteResponse response) {
        if (MyUserManager.getInstance().arePinboardsEnabled() && mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX) != null && !MyUserManager.getInstance().isMyUserId(
                response.getUserId())) {
            runOnUiThread(() -> {
                ((OverviewFragment) mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX)).updatePinboardsBadge();
                mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.OVERVIEW_INDEX), MAIN_OVERVIEW_FRAGMENT_INDEX);

            });
        }
    }

    /**
     * Each new application updates the overview's application badge and the overview bar badge,
     * read under key 100.
     */
    @Override
    public void handleApplicationCreated(Application application) {
        if (MyUserManager.getInstance().areApplicationsEnabled() && mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> {
                ((OverviewFragment) mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX)).updateApplicationBadge();
                mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(NotificationsManager.OVERVIEW_INDEX), MAIN_OVERVIEW_FRAGMENT_INDEX);
            });
        }
    }

    /**
     * Sends progress to the page that owns the download. Only OPINION and NEWS_TEXT types are
     * forwarded, and all others are dropped.
     */
    @Override
    public void handleDownloadProgress(MessageType messageType, String topic, String filename, int progress) {
        switch (messageType) {
            case OPINION: {
                if (mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX) != null) {
                    runOnUiThread(() -> ((OpinionsFragment) mFragments.get(MAIN_OPINIONS_FRAGMENT_INDEX))
                            .updateDownloadProgress(topic, progress));
                }
                break;
            }
            case NEWS_TEXT: {
                if (mFragments.get(MAIN_NEWS_FRAGMENT_INDEX) != null) {
                    runOnUiThread(() -> ((NewsListFragment) mFragments.get(MAIN_NEWS_FRAGMENT_INDEX))
                            .updateDownloadProgress(topic, progress));
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Only USER_CONFIG responses are used, refreshing the overview's custom links when that
     * feature is enabled.
     */
    @Override
    public void handleMinionResponse(MessageType messageType) {
        switch (messageType) {
            case USER_CONFIG: {
                if (MyUserManager.getInstance().areCustomLinksEnabled() && mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX) != null) {
                    runOnUiThread(() -> ((OverviewFragment) mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX)).updateCustomLinks());
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Each forms callback forwards to the overview only when forms are enabled and the overview
     * page exists.
     */
    @Override
    public void handleMyForms(List<String> formIds) {
        if (MyUserManager.getInstance().areFormsEnabled() && mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((OverviewFragment) mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX)).onMyFormsReceived(formIds));
        }
    }

    @Override
    public void handleAllForms(List<Form> forms) {
        if (MyUserManager.getInstance().areFormsEnabled() && mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX) != null) {
            runOnUiThread(() -> ((OverviewFragment) mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX)).onAllFormsReceived(forms));
        }
    }

    /**
     * Shows the message at once, with no switch to the main thread.
     */
    @Override
    public void handleSnackbarMessage(String message) {
        Toaster.showToastShort(mBottomNavigation, message);
    }


    /**
     * Only vote errors and specific-news errors are shown. For specific news the overview first
     * gets null to end its wait, then the error is shown. The inner runOnUiThread runs at once
     * because the outer block is already on the main thread.
     */
    @Override
    public void handleErrorMessage(StatusCode code, MessageType type) {
        runOnUiThread(() -> {
            switch (type) {
                case OPINION_VOTE: {
                    ErrorMessageHelper.showErrorMessage(mBottomNavigation, code, type);
                    break;
                }
                case SPECIFIC_NEWS: {
                    if (MyUserManager.getInstance().areCustomLinksEnabled() && mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX) != null) {
                        runOnUiThread(() -> {
                            ((OverviewFragment) mFragments.get(MAIN_OVERVIEW_FRAGMENT_INDEX)).onNewsReceived(null);
                            ErrorMessageHelper.showErrorMessage(mBottomNavigation, code, type);
                        });
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        });

    }

    /**
     * Connection status updates are received but deliberately ignored on this screen.
     */
    @Override
    public void handleStatus(MqttUtils.ConnectionStatus connectionStatus, String message) {

    }

    /**
     * Clears the count kept by the notifications manager, then reads it again so the badge shows
     * the reset value. id is the badge position; news keeps its count under key 2.
     */
    public void resetBottomNotification(int id) {
        int key = id == MAIN_NEWS_FRAGMENT_INDEX ? NotificationsManager.NEWS_INDEX : id;
        NotificationsManager.getInstance().resetNotifications(key);
        mBottomNavigation.setNotification(NotificationsManager.getInstance().getNotifications(key), id);
    }

    /**
     * Exposes the bar so other classes can anchor toasts and messages on it.
     */
    public View getBottomNavigation() {
        return mBottomNavigation;
    }

    /**
     * Form request callbacks are part of FormsHandler. This screen takes no action on them.
     */
    @Override
    public void handleFormRequestCreated(String formRequestId) {

    }

    @Override
    public void handleFormRequestUpdated(String formRequestId, FormRequestState state) {

    }

    @Override
    public void handleFormRequestDeleted(String formRequestId) {

    }

    @Override
    public void handleAllFormRequests(List<FormRequest> formRequests) {

    }

    @Override
    public void handleMyFormRequests(List<FormRequest> formRequests) {

    }
}
