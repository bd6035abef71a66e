/*
 * Shows the chat board for one news item, opinion poll or application, with a header and a
 * collapsible pager of detail pages above the message list. onCreate takes the topic from saved
 * state or the launching intent (or parses a news JSON), loads the matching object, and builds the
 * header, detail pages and skittle bar. onResume binds the local broadcast receivers, subscribes
 * to the group topic and requests messages; onPause undoes each step. Chat allocator replies fill
 * the adapter with newer messages or an older page, depending on mCheckingForNewerMessages. Vote,
 * application and file events are forwarded on the main thread to the detail pages.
 */
package team.uplink.app.ui.controller.activities.chat;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.iconics.view.IconicsImageView;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuParams;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.DpToPxConverter;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.SoftKeyboardStateHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.LongClickedOnMessageListener;
import team.uplink.app.model.manager.GroupsManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.bcreceiver.application.ApplicationUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.ChatAllocatorReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.AlreadyVotedReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionEavesdropperReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.VoteReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.application.ApplicationUpdatedHandler;
import team.uplink.app.mqtt.handler.chat.ChatAllocatorHandler;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.handler.opinion.AlreadyVotedHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionEavesdropperHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionsUpdateHandler;
import team.uplink.app.mqtt.handler.opinion.VotesHandler;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.adapters.OverviewDetailsAdapter;
import team.uplink.app.ui.controller.adapters.chat.MessengerBoardAdapter;
import team.uplink.app.ui.controller.fragments.application.ApplicationStateOverviewFragment;
import team.uplink.app.ui.controller.fragments.misc.MediaDetailsFragment;
import team.uplink.app.ui.controller.fragments.news.DetailsTextFragment;
import team.uplink.app.ui.controller.fragments.opinion.OpinionDetailsMultiOpinionFragment;
import team.uplink.app.ui.controller.fragments.opinion.OpinionDetailsMultipleChoiceOpinionFragment;
import team.uplink.app.ui.controller.fragments.opinion.OpinionDetailsRatingOpinionFragment;
import team.uplink.app.ui.controller.fragments.opinion.OpinionDetailsYesNoOpinionFragment;
import team.uplink.app.ui.controller.helper.ScrollingLinearLayoutManager;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.listener.QuickReturnRecyclerViewOnScrollListener;
import team.uplink.app.ui.objects.views.ViewPagerFixed;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

/**
 * The activity implements the board's handler interfaces itself, so each receiver built in
 * bindBroadcastReceiver can register this instance as its callback. Receivers are created on every
 * resume and released on every pause, so these callbacks are wired up only while the activity sits
 * between onResume and onPause.
 */
public class BoardMessagingActivity extends BaseMessagingActivity implements View.OnClickListener,
        SoftKeyboardStateHelper.SoftKeyboardStateListener, TextView.OnEditorActionListener,
        TextWatcher, MessageHandler, VotesHandler, AlreadyVotedHandler, OpinionEavesdropperHandler,
        OpinionsUpdateHandler, ApplicationUpdatedHandler, ChatAllocatorHandler,
        UsersHandler, FileStoredHandler, FileStoredErrorHandler, ErrorMessageHandler, LongClickedOnMessageListener {

    /**
     * onCreate loads only the object matching mGroupType; the other two stay null. onResume,
     * onBackPressed and the getters test these fields for null, or switch on the type, to tell the
     * board kinds apart.
     */
    private News mNews;
    private BaseOpinion mOpinion;
    private Application mApplication;
    /**
     * Comes from the topic through GroupsHelper, or is forced to NEWS when the board is opened
     * from a JSON news object. Every switch that builds the header, the detail pages and the
     * skittles branches on it.
     */
    private GroupType mGroupType;
    /**
     * Each receiver field is set by its bind method on resume and reset to null by its unbind
     * method on pause, so calling an unbind method a second time does nothing.
     */
    private VoteReceiver mVoteReceiver;
    private AlreadyVotedReceiver mAlreadyVotedReceiver;
    private OpinionEavesdropperReceiver mOpinionEavesdropperReceiver;
    private ApplicationUpdatedReceiver mApplicationUpdatedReceiver;
    private ChatAllocatorReceiver mChatAllocatorReceiver;
    private UsersReceiver mUsersReceiver;
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;
    private ErrorMessageReceiver mErrorRcv;

    /**
     * Created on the first resume and reused afterwards. It is added on every resume and removed
     * on every pause, so paired lifecycle calls keep the same instance attached once.
     */
    private MyOnScrollListener mOnScrollListener;

    /**
     * True while the details pager is open. Only clickedOnOverview changes it, and onBackPressed
     * checks it so that back closes the pager before leaving the board.
     */
    private boolean mDetailsVisible;
    /**
     * Holds the pages built by initDetailsFragments. The vote and application handlers reach the
     * poll page or the state page through getItem(0).
     */
    private OverviewDetailsAdapter mDetailsAdapter;
    private View mOverviewLayout;
    private ViewPagerFixed mOverviewPager;
    private BottomSkittlesView mSkittlesView;
    /**
     * True when at least one detail page exists. When it is false, clickedOnOverview ignores taps
     * and the details pager never opens.
     */
    private boolean mShowOverviewDetails;
    /**
     * Set only when initDetailsFragments counted more than one page; with a single page no skittle
     * bar is built or used.
     */
    private boolean mShowSkittles;
    /**
     * Index of the detail page currently shown. The skittle listener and the pager listener both
     * compare incoming positions against it, so neither repeats a change the other already made.
     */
    private int mCurrentDetailsFragment;
    /**
     * Shown and hidden together with the details pager in clickedOnOverview.
     */
    private View mDetailsInterceptorView;
    /**
     * Read from the from_notification extra. When it is true, initOverview opens the details pager
     * as soon as the overview is built.
     */
    private boolean mOpenedFromNotification;
    /**
     * Chooses the branch handleChatAllocatorMessage takes. It is true after a later resume asked
     * for the latest messages, and false while older pages are being loaded.
     */
    private boolean mCheckingForNewerMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_board);

        // The board needs permission to write to external storage; without it, finish() is
        // requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            finish();
        }

        mRecyclerView = findViewById(R.id.messenger_recycler_view);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size, so it can skip a full layout pass when items are inserted.
        mRecyclerView.setHasFixedSize(true);

        // The third argument is passed as true. The rest of the class treats adapter position 0 as
        // the newest message: new arrivals scroll to the first position, and the indicator hides
        // at position 0.
        mLayoutManager = new ScrollingLinearLayoutManager(this, RecyclerView.VERTICAL, true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        String topic = null;
        String json = null;
        // A non-null savedInstanceState means the activity is being recreated. onSaveInstanceState
        // stores only the topic, so in that case json is absent and from_notification falls back
        // to false.
        Bundle savedState = savedInstanceState;
        if (savedState == null) {
            // On a fresh start the same keys are read from the launching intent. An intent without
            // extras leaves both topic and json null, and onCreate then ends in finish().
            savedState = getIntent().getExtras();
            if (savedState != null) {
                topic = savedState.getString("topic", null);
                json = savedState.getString("json", null);
                mOpenedFromNotification = savedState.getBoolean("from_notification", false);
            }
        } else {
            topic = savedState.getString("topic", null);
            json = savedState.getString("json", null);
            mOpenedFromNotification = savedState.getBoolean("from_notification", false);
        }
        mTopic = topic;

        // A topic takes precedence over json. When both are given, the JSON news object is ignored
        // and the item is loaded from the database by topic.
        if (mTopic != null) {
            // If GroupsHelper returns null for the topic, nothing is loaded, all three objects
            // stay null and the activity finishes below.
            mGroupType = GroupsHelper.getGroupType(mTopic);
            if (mGroupType != null) {
                switch (mGroupType) {
                    case OPINION:
                        mOpinion = DbManager.getInstance().getOpinionWithTopic(mTopic);
                        break;
                    case NEWS:
                        mNews = DbManager.getInstance().getNewsWithTopic(mTopic);
                        break;
                    case APPLICATION:
                        mApplication = DbApplicationsManager.getApplicationWithTopic(mTopic);
                        break;
                }
            }
        } else if (json != null) {
            // We got a json news object
            mGroupType = GroupType.NEWS;
            // The news is parsed straight from the extra and its own topic becomes the board
            // topic. A null parse result leaves mTopic null, so the activity finishes.
            Gson gson = new GsonBuilder().create();
            mNews = gson.fromJson(json, News.class);
            if (mNews != null) {
                mTopic = mNews.getTopic();
            }
        }

        // No topic given, we can't continue
        if (mTopic == null) {
            finish();
        } else {
            // Topic given, but no opinion, news or application found with it. We can't continue
            if (mOpinion == null && mNews == null && mApplication == null) {
                finish();
            } else {
                // The new-message indicator is tagged 11 so onClick can tell it apart from the
                // send button (10) and the attachment action (12).
                mNewMessageIndicator = findViewById(R.id.messenger_new_message_indicator_rl);
                mNewMessageIndicator.setOnClickListener(this);
                mNewMessageIndicator.setTag(11);

                // The indicator is parked off-screen to the right at one and a half display widths
                // until showNewMessageIndicator brings it in. For example, on a 1080 px wide
                // display it sits at x = 1620 px.
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                mNewMessageIndicator.setX(size.x * 1.5f);
                mNewMessageIndicatorVisible = false;

                // mGroupType cannot be null here, because a null type leaves every object
                // unloaded, and that case already ended in finish() above.
                switch (mGroupType) {
                    case OPINION:
                        initToolbar(getString(R.string.opinion));
                        break;
                    case NEWS:
                        initToolbar(getString(R.string.news));
                        break;
                    case APPLICATION:
                        initToolbar(getString(R.string.application));
                        break;
                }
                // The input is wired both to the IME action (onEditorAction) and to text changes,
                // although the TextWatcher callbacks in this class are empty.
                mInputEt = findViewById(R.id.message_prompt_et);
                mInputEt.setOnEditorActionListener(this);
                mInputEt.addTextChangedListener(this);
                // Tapping the input while the emoji popup is open calls changeEmojiKeyboard with
                // the primary and light grey colours, then dismisses the popup.
                mInputEt.setOnClickListener(v -> {
                    if (mEmojiPopup.isShowing()) {
                        changeEmojiKeyboard(R.color.primary, R.color.grey_light);
                        mEmojiPopup.dismiss();
                    }
                });

                initQuotedView();
                // Tag 10 routes taps on the send button to sendMqttTextMessage through onClick.
                mInputEnter = findViewById(R.id.message_prompt_enter);
                mInputEnter.setOnClickListener(this);
                mInputEnter.setTag(10);

                mInputEnter.setBackgroundTintList(ContextCompat.getColorStateList(MyApplication.getContext(), R.color.primary));

                mEmojiBtn = findViewById(R.id.messenger_emoji_btn);
                mEmojiBtnCardView = findViewById(R.id.messenger_emoji_btn_cv);
                mEmojiBtnIv = (IconicsImageView) mEmojiBtn.findViewById(R.id.messenger_emoji_btn_iv);

                mSectionTv = findViewById(R.id.section_tv);

                // Watches the root view for the soft keyboard opening and closing, so
                // onSoftKeyboardOpened and onSoftKeyboardClosed can hide and show the overview
                // header.
                SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.activity_messenger_root));
                softKeyboardStateHelper.addSoftKeyboardStateListener(this);

                // Nothing is loading yet; the flag is set when onResume requests the first page.
                mLoadingMessages = false;

                // initOverview must run after mSectionTv is assigned, because it builds the
                // quick-return scroll listener with that view.
                initOverview();
                initEmojiView();
                initMenuFragment();
                initMessageBadge();
                initVoiceRecordView();

                // Tells the next onResume that this is the first resume after creation, so it
                // builds a fresh adapter instead of only asking for newer messages.
                mOnCreateCalled = true;
            }
        }
    }

    /**
     * Makes the toolbar the support action bar, with an up arrow and the board kind as its title.
     * The board menu is inflated on the toolbar here and again in onCreateOptionsMenu.
     */
    @Override
    protected void initToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.messenger_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.inflateMenu(R.menu.board_messenger);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the topic survives recreation; the item itself is reloaded from the database by
        // topic.
        savedInstanceState.putString("topic", mTopic);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mTopic = savedInstanceState.getString("topic");
        // This relies on mGroupType having been set by onCreate, which runs before this callback.
        // The item is reloaded from the database for the restored topic.
        switch (mGroupType) {
            case OPINION:
                mOpinion = DbManager.getInstance().getOpinionWithTopic(mTopic);
                break;
            case NEWS:
                mNews = DbManager.getInstance().getNewsWithTopic(mTopic);
                break;
            case APPLICATION:
                mApplication = DbApplicationsManager.getApplicationWithTopic(mTopic);
                break;
        }
    }

    @Override
    protected void onResume() {
        // Receivers are bound before any request goes out, so the allocator reply to
        // getOlderMessages or getLatestMessages can reach handleChatAllocatorMessage.
        bindBroadcastReceiver();
        if (mTopic != null) {
            // The first resume after onCreate starts from an empty adapter. Stored messages for
            // the topic are deleted, and a request from the oldest timestamp loads the first page
            // through the older-messages branch.
            if (mOnCreateCalled) {
                mAdapter = new MessengerBoardAdapter(new ArrayList<>(), BoardMessagingActivity.this,
                        new MediaClickListener(), BoardMessagingActivity.this, new OnForwardClickListener(), new OnQuoteClickListener(), BoardMessagingActivity.this);
                mRecyclerView.setAdapter(mAdapter);
                DbChatsManager.deleteMessages(mTopic);

                getOlderMessages();
                // false sends the coming allocator reply to the older-page branch rather than the
                // newer-message check.
                mCheckingForNewerMessages = false;
                checkSection(mLastVisibleItem);
            } else {
                // Later resumes keep the existing adapter and only ask for the newest messages.
                // The reply is merged by the newer-messages branch, which compares against what
                // the adapter already shows.
                mCheckingForNewerMessages = true;
                getLatestMessages();
            }
            mOnCreateCalled = false;
            // Subscribes to the board's group topic while the activity is in the foreground;
            // onPause unsubscribes.
            GroupsManager.getInstance().subscribeToGroup(mTopic);

            if (mOnScrollListener == null) {
                mOnScrollListener = new MyOnScrollListener();
            }
            mRecyclerView.addOnScrollListener(mOnScrollListener);

            // A pending send-media request is sent at once. A plain media intent is sent here only
            // on the first resume; on later resumes handleChatAllocatorMessage sends it after the
            // newer messages are merged.
            if (mIsSendMediaIntentReceived && mMediaRequestData != null) {
                sendMedia();
            } else if (mIsMediaIntentReceived && mMediaRequestData != null && !mCheckingForNewerMessages) {
                sendMediaFromIntent();
            }

            // Cancels the notification id tied to this board kind: 2 for news, 3 for opinions, and
            // 4 for applications, which also reset their notification count. These are separate
            // ifs, but only one of the three objects is loaded.
            if (mNews != null) {
                NotificationManagerCompat.from(MyApplication.getContext()).cancel(2);
            } if (mOpinion != null) {
                NotificationManagerCompat.from(MyApplication.getContext()).cancel(3);
            } if (mApplication != null) {
                NotificationsManager.getInstance().resetNotifications(NotificationsManager.APPLICATIONS_INDEX);
                NotificationManagerCompat.from(MyApplication.getContext()).cancel(4);
            }
        }
        // super.onResume runs last, after this class has bound its receivers and requested
        // messages.
        super.onResume();
    }

    @Override
    protected void bindBroadcastReceiver() {
        // Binds the base class receivers first, then the board-specific ones;
        // unbindBroadcastReceiver releases the same set.
        super.bindBroadcastReceiver();
        bindVoteReceiver();
        bindAlreadyVotedReceiver();
        bindOpinionEavesdropperReceiver();
        bindApplicationUpdatedReceiver();
        bindChatAllocatorReceiver();
        bindUsersReceiver();
        bindFileStoredReceiver();
        bindFileStoredErrorReceiver();
        bindErrorMessageReceiver();
    }

    @Override
    protected void onPause() {
        // Undoes onResume: receivers are unbound, the scroll listener is removed, the group is
        // unsubscribed, and the topic's stored messages are deleted, all before super.onPause.
        unbindBroadcastReceiver();

        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        GroupsManager.getInstance().unsubscribeFromGroup(mTopic);
        DbChatsManager.deleteMessages(mTopic);

        super.onPause();
    }

    @Override
    protected void unbindBroadcastReceiver() {
        super.unbindBroadcastReceiver();
        unbindVoteReceiver();
        unbindAlreadyVotedReceiver();
        unbindOpinionEavesdropperReceiver();
        unbindApplicationUpdatedReceiver();
        unbindChatAllocatorReceiver();
        unbindUsersReceiver();
        unbindFileStoredReceiver();
        unbindFileStoredErrorReceiver();
        unbindErrorMessageReceiver();
    }

    @Override
    public void onBackPressed() {
        // Each press closes one layer in turn: first the context menu, then the details pager,
        // then the emoji popup. Only when none of these is open does back leave the board.
        if (mMenuDialogFragment != null && mMenuDialogFragment.isAdded()) {
            mMenuDialogFragment.dismiss();
        } else if (mDetailsVisible) {
            clickedOnOverview(null);
        } else if (mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        } else if (isTaskRoot()) {
            // Start the main activity, since there is nothing to return to
            Intent intent = new Intent(this, MainActivity.class);
            // As task root there is no activity to return to, so MainActivity is started. Opinions
            // open it on the opinions page and applications on page 0; news passes no page extra.
            if (mOpinion != null) {
                intent.putExtra("pager_position", MainActivity.MAIN_OPINIONS_FRAGMENT_INDEX);
            } else if (mApplication != null){
                intent.putExtra("pager_position", 0);
            }
            startActivity(intent);
            finish();
        } else {
            // Check if we need to return something to the parent activity
            if (mOpinion != null) {
                Intent intent = new Intent();
                intent.putExtra("topic", mOpinion.getTopic());
                setResult(RESULT_OK, intent);
                super.finish();
            } else if (mNews != null) {
                Intent intent = new Intent();
                intent.putExtra("topic", mNews.getTopic());
                setResult(RESULT_OK, intent);
                super.finish();
            } else {
                finish();
            }
        }
    }

    /**
     * Initialize the views, handlers, etc. of the part of the activity that shows the details of the news, opinion or application
     */
    private void initOverview() {
        mOverviewLayout = findViewById(R.id.overview_layout);

        // Initialize the header
        switch (mGroupType) {
            case OPINION:
                initOpinionHeader();
                break;
            case NEWS:
                initNewsHeader();
                break;
            case APPLICATION:
                initApplicationHeader();
                break;
        }

        // Initialize the details
        mOverviewPager = findViewById(R.id.overview_details_vp);
        // initDetailsFragments returns the page list and also sets the mShowOverviewDetails and
        // mShowSkittles flags, which initSkittles below depends on.
        mDetailsAdapter = new OverviewDetailsAdapter(getSupportFragmentManager(), initDetailsFragments());

        // Account for the navigation bar in devices that have one
        int navBarHeight = 0;
        if (hasNavBar(MyApplication.getContext().getResources())) {
            // First check size of navigation bar
            int resourceId = MyApplication.getContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navBarHeight = MyApplication.getContext().getResources().getDimensionPixelSize(resourceId);
            }

            // Then reduce the height of the details pager
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mOverviewPager.getLayoutParams();
            // Example: a fixed pager height of 600 px with a 126 px navigation bar becomes 474 px.
            // navBarHeight stays 0 when the dimension resource is not found.
            layoutParams.height = mOverviewPager.getLayoutParams().height - navBarHeight;
            mOverviewPager.setLayoutParams(layoutParams);
        }

        // There are at most three pages (poll, text, media), so with a limit of 2 on each side no
        // page is torn down while the user moves between them.
        mOverviewPager.setOffscreenPageLimit(2); // This is the amount of pages (left or right of the current) that the ViewPagerFixed fully loads
        mOverviewPager.setAdapter(mDetailsAdapter);
        mOverviewPager.addOnPageChangeListener(new DetailsPageChangedListener());
        mDetailsInterceptorView = findViewById(R.id.overview_interceptor);

        // Slides the overview footer and the section label as the message list scrolls. The
        // footer's minimum translation is 125 dp converted by DpToPxConverter, plus the navigation
        // bar height measured above.
        QuickReturnRecyclerViewOnScrollListener scrollListener = new QuickReturnRecyclerViewOnScrollListener.Builder()
                .footer(mOverviewLayout)
                .section(mSectionTv)
                .minFooterTranslation(DpToPxConverter.dpToPx(125) + navBarHeight)
                .build();
        mRecyclerView.addOnScrollListener(scrollListener);

        // The skittles must exist before the notification case below, because clickedOnOverview
        // shows them when it opens the details.
        initSkittles();

        if (mOpenedFromNotification) {
            clickedOnOverview(null);
        }
    }

    /**
     * Initialize the header for the opinion (user image and name, text)
     */
    private void initOpinionHeader() {
        TextView tv = findViewById(R.id.text_tv);
        tv.setText(mOpinion.getTitle());

        tv = findViewById(R.id.user_tv);
        tv.setText(mOpinion.getCreatorName());

        tv = findViewById(R.id.date_tv);
        // Opinion and news timestamps are formatted as seconds, while application timestamps go
        // through the microseconds formatter.
        tv.setText(DateHelper.getDateFormattedFromSeconds(mOpinion.getPublishTimestamp()));

        // The Glide signature joins the creator id and the image timestamp, so a newer profile
        // image timestamp gives a new cache key and the cached image is bypassed. Without a
        // creator, no image request is made.
        if (mOpinion.getCreator() != null && mOpinion.getCreator().length() > 0) {
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mOpinion.getCreator()))
                    .signature(new ObjectKey(mOpinion.getCreator() + mOpinion.getCreatorImageTimestamp()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into((ImageView) findViewById(R.id.user_iv));
        }
    }

    /**
     * Initialize the header for the news (user image and name, text)
     */
    private void initNewsHeader() {
        TextView tv = findViewById(R.id.text_tv);
        tv.setText(mNews.getTitle());

        tv = findViewById(R.id.user_tv);
        tv.setText(mNews.getCreatorName());

        tv = findViewById(R.id.date_tv);
        tv.setText(DateHelper.getDateFormattedFromSeconds(mNews.getTimestamp()));

        if (mNews.getCreator() != null && mNews.getCreator().length() > 0) {
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(mNews.getCreator()))
                    .signature(new ObjectKey(mNews.getCreator() + mNews.getCreatorImageTimestamp()))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into((ImageView) findViewById(R.id.user_iv));
        }
    }

    /**
     * Initialize the header for the application (user image and name, text)
     */
    private void initApplicationHeader() {
        TextView tv = findViewById(R.id.text_tv);
        tv.setText(mApplication.getTitle());

        tv = findViewById(R.id.user_tv);
        tv.setText(mApplication.getCreatorName());

        tv = findViewById(R.id.date_tv);
        tv.setText(DateHelper.getDateFormattedFromMicros(mApplication.getTimestamp()));

        if (mApplication.getCreator() != null && mApplication.getCreator().length() > 0) {
            // The signature comes from the stored User record, so when that user is not stored
            // locally no image request is made at all, not even for the placeholder.
            User user = DbManager.getInstance().getUser(mApplication.getCreator());
            if (user != null) {
                GlideApp.with(MyApplication.getContext())
                        .load(MediaUtils.getUserProfileGlideUrl(mApplication.getCreator()))
                        .signature(new ObjectKey(user.getId() + user.getImageTimestamp()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .error(R.drawable.person_image_placeholder)
                        .placeholder(R.drawable.person_image_placeholder)
                        .into((ImageView) findViewById(R.id.user_iv));
            }
        }
    }

    /**
     * Initialize the fragments to show the various details of the news, opinion or application
     */
    private List<Fragment> initDetailsFragments() {
        // The order in which pages are added sets the pager indices. For the four poll types
        // handled below, the poll page is index 0, which the getItem(0) casts in the vote handlers
        // depend on; text comes next, then media.
        List<Fragment> fragments = new ArrayList<>();
        BaseMedia media = null;
        // Counts the pages added; more than one turns on the skittle bar.
        int numItems = 0;

        switch (mGroupType) {
            case OPINION:
                switch (mOpinion.getPollType()) {
                    case YES_NO:
                        // Each poll page is created with DbManager's getVote result for the board
                        // topic.
                        fragments.add(OpinionDetailsYesNoOpinionFragment.newInstance(DbManager.getInstance().getVote(mTopic)));
                        mShowOverviewDetails = true;
                        ++numItems;
                        break;
                    case MULTI:
                        fragments.add(OpinionDetailsMultiOpinionFragment.newInstance(DbManager.getInstance().getVote(mTopic)));
                        mShowOverviewDetails = true;
                        ++numItems;
                        break;
                    case RATING:
                        fragments.add(OpinionDetailsRatingOpinionFragment.newInstance(DbManager.getInstance().getVote(mTopic)));
                        mShowOverviewDetails = true;
                        ++numItems;
                        break;
                    case MULTIPLE_CHOICE:
                        // Multiple-choice polls take their vote from the opinion object itself, so
                        // mOpinion must be a MultipleChoiceOpinion for this poll type, or the cast
                        // throws ClassCastException.
                        MultipleChoiceOpinion cast = (MultipleChoiceOpinion) mOpinion;
                        cast.getVote();
                        fragments.add(OpinionDetailsMultipleChoiceOpinionFragment.newInstance(cast.getVote()));
                        mShowOverviewDetails = true;
                        ++numItems;
                        break;
                }

                if (mOpinion.getText() != null && mOpinion.getText().length() > 0) {
                    mShowOverviewDetails = true;

                    fragments.add(DetailsTextFragment.newInstance(mOpinion.getText()));
                    ++numItems;
                }
                media = mOpinion.getMedia();
                break;
            case NEWS:
                // News gets a text page only when it is of type NEWS_TEXT with non-empty text.
                // Otherwise the flag is cleared, and the media page below may set it again.
                if (mNews.getType() == MessageType.NEWS_TEXT && mNews.getText() != null && mNews.getText().length() != 0) {
                    mShowOverviewDetails = true;

                    fragments.add(DetailsTextFragment.newInstance(mNews.getText()));
                    ++numItems;
                } else {
                    mShowOverviewDetails = false;
                }

                media = mNews.getMedia();
                break;
            // The state fragment is counted like the other pages, so an application with text has
            // numItems 2 and shows skittles.
            case APPLICATION:
                mShowOverviewDetails = true;
                fragments.add(ApplicationStateOverviewFragment.newInstance(mApplication.getTopic(), mApplication.getState()));
                ++numItems;

                if (mApplication.getText() != null && mApplication.getText().length() > 0) {
                    fragments.add(DetailsTextFragment.newInstance(mApplication.getText()));
                    ++numItems;
                }
                break;
        }

        // The media page is added for an opinion or news item with media, or for news with
        // attachments. Applications never get one, since media stays null, mNews is null and
        // messageType stays null.
        if (media != null || (mNews != null && (mNews.getAttachments() != null && mNews.getAttachments().size() > 0))) {
            MessageType messageType = null;
            switch (mGroupType) {
                case OPINION:
                    messageType = MessageType.OPINION;
                    break;
                case NEWS:
                    messageType = MessageType.NEWS_TEXT;
                    break;
            }
            if (messageType != null) {
                // The media fragment receives mNews even for opinions, where that field is null.
                fragments.add(MediaDetailsFragment.newInstance(messageType, mTopic, mNews));
                mShowOverviewDetails = true;
                ++numItems;
            }
        }

        // Example: a YES_NO opinion with text and media gives the pages [poll, text, media],
        // numItems 3 and skittles on. A news item with text only gives numItems 1 and no skittles.
        if (numItems > 1) {
            mShowSkittles = true;
        }

        // The pager always starts on page 0.
        mCurrentDetailsFragment = 0;

        return fragments;
    }

    /**
     * Initialize the icons on the skittles (if needed) based on the number of details available
     */
    private void initSkittles() {
        // Skittles are added in the same order initDetailsFragments adds pages, and each item's
        // last constructor argument is the page index it stands for. For example, YES_NO with no
        // text but with media gives items 0 (poll) and 1 (image).
        if (mShowOverviewDetails && mShowSkittles) {
            mSkittlesView = findViewById(R.id.messenger_skittles_view);
            mSkittlesView.setSkittlesOnStartVisible(false);
            mSkittlesView.addOnClickListener(new SkittlesClickListener());

            BaseMedia media;
            switch (mGroupType) {
                case OPINION:
                    switch (mOpinion.getPollType()) {
                        case YES_NO:
                            mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_thumbs_up_down, R.color.primary, R.color.white, 0));
                            media = mOpinion.getMedia();
                            if (mOpinion.getText() != null && mOpinion.getText().length() > 0) {
                                mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 1));

                                if (media != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 2));
                                }
                            } else {
                                if (media != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 1));
                                }
                            }
                            break;
                        case RATING:
                            mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_star, R.color.accent, R.color.white, 0));
                            media = mOpinion.getMedia();
                            if (mOpinion.getText() != null && mOpinion.getText().length() > 0) {
                                mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 1));

                                if (media != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 2));
                                }
                            } else {
                                if (media != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 1));
                                }
                            }
                            break;
                        case MULTI:
                        case MULTIPLE_CHOICE:
                            mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_view_list, R.color.accent, R.color.white, 0));
                            media = mOpinion.getMedia();
                            if (mOpinion.getText() != null && mOpinion.getText().length() > 0) {
                                mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 1));

                                if (media != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 2));
                                }
                            } else {
                                if (media != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 1));
                                }
                            }
                            break;
                        // OPEN polls get no poll skittle, so text or image takes index 0.
                        // initDetailsFragments adds no poll page for OPEN either, which keeps the
                        // indices aligned.
                        case OPEN:
                            media = mOpinion.getMedia();
                            if (mOpinion.getText() != null && mOpinion.getText().length() > 0) {
                                mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 0));

                                if (media != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 1));
                                }
                            } else {
                                if (media != null) {
                                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 0));
                                }
                            }
                            break;
                    }
                    break;
                case NEWS:
                    if (mNews.getType() == MessageType.NEWS_TEXT && mNews.getText() != null && mNews.getText().length() > 0) {
                        mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 0));
                    }
                    // The image skittle is fixed at index 1. News only reaches this code with two
                    // pages, text then media, so index 1 is always the media page.
                    if (mNews.getMedia() != null || (mNews != null && (mNews.getAttachments() != null && mNews.getAttachments().size() > 0))) {
                        mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_image, R.color.accent, R.color.white, 1));
                    }
                    break;
                case APPLICATION:
                    // Applications start with the state skittle at 0, matching the state page that
                    // initDetailsFragments adds first.
                    mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_view_list, R.color.primary, R.color.white, 0));
                    if (mApplication.getText() != null && mApplication.getText().length() > 0) {
                        mSkittlesView.addSkittleView(new BottomSkittlesItem(this, CommunityMaterial.Icon2.cmd_newspaper, R.color.accent, R.color.white, 1));
                    }
                    break;
            }
            mSkittlesView.setSelectionColors(R.color.white, R.color.accent, R.color.black, R.color.white, 0);
        }
    }

    /**
     * Initialize the menu fragment with all the actions
     */
    @Override
    protected void initMenuFragment() {
        // The context menu dialog is built once here. onClick shows it for tag 12, onBackPressed
        // dismisses it when it is added, and a tap outside also closes it.
        MenuParams menuParams = new MenuParams();
        menuParams.setActionBarSize((int) getResources().getDimension(R.dimen.tool_bar_height));
        menuParams.setMenuObjects(getMenuObjects());
        menuParams.setClosableOutside(true);
        menuParams.setAnimationDuration(50);
        mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.board_messenger, menu);
        // Application boards hide the attachment action. For other boards, its action view is
        // tagged 12 and routed to onClick, which opens the context menu.
        MenuItem item = menu.findItem(R.id.messenger_menu_item_attachment);
        if (mGroupType != null && mGroupType == GroupType.APPLICATION) {
            item.setVisible(false);
        } else {
            item.getActionView().setTag(12);
            item.getActionView().setOnClickListener(this);
        }

        return true;
    }

    /**
     * Bind the VoteReceiver
     */
    private void bindVoteReceiver() {
        // Every bind method follows this pattern: a new receiver gets this activity as its handler
        // and is registered with the order-enabled local broadcast manager. The action is the
        // company prefix plus a fixed name, at priority 1000.
        mVoteReceiver = new VoteReceiver();
        mVoteReceiver.registerHandler(this);
        final IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_VOTE_INTENT");
        intentFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mVoteReceiver, intentFilter);
    }

    /**
     * Unbind the VoteReceiver
     */
    private void unbindVoteReceiver() {
        // The handler is detached before the receiver is unregistered, and the field is cleared,
        // so a second call does nothing.
        if (mVoteReceiver != null) {
            mVoteReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mVoteReceiver);
            mVoteReceiver = null;
        }
    }

    /**
     * Bind the AlreadyVotedReceiver
     */
    private void bindAlreadyVotedReceiver() {
        mAlreadyVotedReceiver = new AlreadyVotedReceiver();
        mAlreadyVotedReceiver.registerHandler(this);
        final IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_ALREADY_VOTED_INTENT");
        intentFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mAlreadyVotedReceiver, intentFilter);
    }

    /**
     * Unbind the AlreadyVotedReceiver
     */
    private void unbindAlreadyVotedReceiver() {
        if (mAlreadyVotedReceiver != null) {
            mAlreadyVotedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mAlreadyVotedReceiver);
            mAlreadyVotedReceiver = null;
        }
    }

    /**
     * Bind the OpinionEavesdropperReceiver
     */
    private void bindOpinionEavesdropperReceiver() {
        mOpinionEavesdropperReceiver = new OpinionEavesdropperReceiver();
        mOpinionEavesdropperReceiver.registerHandler(this);
        final IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_EAVESDROPPER_INTENT");
        intentFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mOpinionEavesdropperReceiver, intentFilter);
    }

    /**
     * Unbind the OpinionEavesdropperReceiver
     */
    private void unbindOpinionEavesdropperReceiver() {
        if (mOpinionEavesdropperReceiver != null) {
            mOpinionEavesdropperReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mOpinionEavesdropperReceiver);
            mOpinionEavesdropperReceiver = null;
        }
    }

    /**
     * Bind the ApplicationUpdatedReceiver
     */
    private void bindApplicationUpdatedReceiver() {
        mApplicationUpdatedReceiver = new ApplicationUpdatedReceiver();
        mApplicationUpdatedReceiver.registerHandler(this);
        // Application updates arrive through handleApplicationUpdated, which ignores updates for
        // other topics.
        final IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATE_APPLICATION_INTENT");
        intentFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mApplicationUpdatedReceiver, intentFilter);
    }

    /**
     * Unbind the ApplicationUpdatedReceiver
     */
    private void unbindApplicationUpdatedReceiver() {
        if (mApplicationUpdatedReceiver != null) {
            mApplicationUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mApplicationUpdatedReceiver);
            mApplicationUpdatedReceiver = null;
        }
    }

    /**
     * Bind the ChatAllocatorReceiver
     */
    private void bindChatAllocatorReceiver() {
        mChatAllocatorReceiver = new ChatAllocatorReceiver();
        mChatAllocatorReceiver.registerHandler(this);
        // handleChatAllocatorMessage processes allocator replies for the requests made in
        // getOlderMessages and getLatestMessages.
        final IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CHAT_ALLOCATOR_INTENT");
        intentFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mChatAllocatorReceiver, intentFilter);
    }

    /**
     * Unbind the ChatAllocatorReceiver
     */
    private void unbindChatAllocatorReceiver() {
        if (mChatAllocatorReceiver != null) {
            mChatAllocatorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mChatAllocatorReceiver);
            mChatAllocatorReceiver = null;
        }
    }

    /**
     * Bind the UsersReceiver
     */
    private void bindUsersReceiver() {
        // Unlike the other bind methods, this one keeps an existing receiver instead of replacing
        // it. unbindUsersReceiver resets the field, so the next resume creates a new one.
        if (mUsersReceiver == null) {
            mUsersReceiver = new UsersReceiver();
            mUsersReceiver.registerHandler(this);
            final IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
            intentFilter.setPriority(1000);

            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mUsersReceiver, intentFilter);
        }
    }

    /**
     * Unbind the UsersReceiver
     */
    private void unbindUsersReceiver() {
        if (mUsersReceiver != null) {
            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mUsersReceiver);
            mUsersReceiver = null;
        }
    }

    /**
     * Bind the FileStoredReceiver
     */
    private void bindFileStoredReceiver() {
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(this);
        // File-stored confirmations are passed to the media details pages through
        // handleFileStoredMessage.
        final IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_INTENT");
        intentFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mFileStoredReceiver, intentFilter);
    }

    /**
     * Unbind the FileStoredReceiver
     */
    private void unbindFileStoredReceiver() {
        if (mFileStoredReceiver != null) {
            mFileStoredReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mFileStoredReceiver);
            mFileStoredReceiver = null;
        }
    }

    /**
     * Bind the FileStoredErrorReceiver
     */
    private void bindFileStoredErrorReceiver() {
        mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        mFileStoredErrorReceiver.registerHandler(this);
        final IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "FILE_STORED_ERROR_INTENT");
        intentFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mFileStoredErrorReceiver, intentFilter);
    }

    /**
     * Unbind the FileStoredErrorReceiver
     */
    private void unbindFileStoredErrorReceiver() {
        if (mFileStoredErrorReceiver != null) {
            mFileStoredErrorReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mFileStoredErrorReceiver);
            mFileStoredErrorReceiver = null;
        }
    }

    /**
     * Bind the ErrorMessageReceiver
     */
    private void bindErrorMessageReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        final IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        intentFilter.setPriority(1000);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, intentFilter);
    }

    /**
     * Unbind the ErrorMessageReceiver
     */
    private void unbindErrorMessageReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * Handler (callback) for when we have received an MQTT message containing an opinion vote
     *
     * @param topic The topic of the opinion the vote was for
     * @param pollOptions The updated poll options
     */
    @Override
    public void handleVote(String topic, List<PollOption> pollOptions) {
        // Poll options are stored on mOpinion at once, then the poll page at index 0 is refreshed
        // inside runOnUiThread. runOnUiThread runs the block immediately when already on the main
        // thread and posts it otherwise.
        if (mGroupType == GroupType.OPINION && mOpinion.getTopic().equals(topic)) {
            mOpinion.setPollOptions(pollOptions);
            runOnUiThread(()-> {
                // Each cast must match the page class that initDetailsFragments created for the
                // same poll type. OPEN polls have no case here, so they are not refreshed.
                switch (mOpinion.getPollType()) {
                    case YES_NO:
                        ((OpinionDetailsYesNoOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(pollOptions);
                        break;
                    case MULTI:
                        ((OpinionDetailsMultiOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(pollOptions);
                        break;
                    case RATING:
                        ((OpinionDetailsRatingOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(pollOptions);
                        break;
                    case MULTIPLE_CHOICE:
                        ((OpinionDetailsMultipleChoiceOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(pollOptions);
                        break;
                }

            });
        }
    }

    /**
     * Mark the multiple choice opinion with the given topic as voted
     *
     * @param topic The topic of the opinion
     */
    @Override
    public void setVoted(String topic) {
        // Only multiple-choice polls react; every other poll type is ignored.
        if (mGroupType == GroupType.OPINION && mOpinion.getTopic().equals(topic)) {
            runOnUiThread(() -> {
                switch (mOpinion.getPollType()) {
                    case MULTIPLE_CHOICE:
                        ((OpinionDetailsMultipleChoiceOpinionFragment) mDetailsAdapter.getItem(0)).setVoted();
                        break;
                }
            });
        }
    }

    /**
     * Handler (callback) for when we have received an MQTT message containing that we already have submitted an opinion vote
     *
     * @param topic The topic of the opinion the user has already voted on
     * @param pollChoiceIndex The index in the poll that is the vote
     */
    @Override
    public void handleAlreadyVoted(String topic, int pollChoiceIndex) {
        if (mGroupType == GroupType.OPINION && mOpinion.getTopic().equals(topic)) {
            runOnUiThread(() -> {
                // Multiple-choice and OPEN polls fall outside this switch, but the already-voted
                // toast is still shown for them.
                switch (mOpinion.getPollType()) {
                    case YES_NO:
                        ((OpinionDetailsYesNoOpinionFragment) mDetailsAdapter.getItem(0)).setAlreadyVoted(topic, pollChoiceIndex);
                        break;
                    case MULTI:
                        ((OpinionDetailsMultiOpinionFragment) mDetailsAdapter.getItem(0)).setAlreadyVoted(topic, pollChoiceIndex);
                        break;
                    case RATING:
                        ((OpinionDetailsRatingOpinionFragment) mDetailsAdapter.getItem(0)).setAlreadyVoted(topic, pollChoiceIndex);
                        break;
                }
                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.already_voted));
            });
        }
    }

    /**
     * Handler (callback) for when we have received an MQTT message containing that we already have submitted an opinion vote
     *
     * @param topic The topic of the opinion the user has already voted on
     * @param indices The poll option indices the user has already voted on
     */
    @Override
    public void handleAlreadyVoted(String topic, ArrayList<Integer> indices) {
        if (mGroupType == GroupType.OPINION && mOpinion.getTopic().equals(topic)) {
            runOnUiThread(() -> {
                // Only the multiple-choice page takes the list of indices; the toast appears for
                // every poll type.
                if (mOpinion.getPollType() == PollType.MULTIPLE_CHOICE) {
                    ((OpinionDetailsMultipleChoiceOpinionFragment) mDetailsAdapter.getItem(0)).setAlreadyVoted(indices);
                }
                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.already_voted));
            });
        }
    }

    /**
     * Handle (callback) for receiving an eavesdropped vote on the parent opinion
     *
     * @param topic The topic of the opinion the vote was for
     * @param indexOfVote The index of the item voted on
     */
    @Override
    public void handleOpinionEavesdropper(String topic, int indexOfVote) {
        if (mGroupType == GroupType.OPINION && mOpinion.getTopic().equals(topic)) {
            // The opinion is reloaded from the database before switching threads. It is swapped
            // into mOpinion on the main thread just before the poll page's updateOpinion runs.
            BaseOpinion opinion = DbManager.getInstance().getOpinionWithTopic(topic);
            runOnUiThread(() -> {
                BoardMessagingActivity.this.mOpinion = opinion;
                switch (mOpinion.getPollType()) {
                    case YES_NO:
                        ((OpinionDetailsYesNoOpinionFragment) mDetailsAdapter.getItem(0)).updateOpinion();
                        break;
                    case MULTI:
                        ((OpinionDetailsMultiOpinionFragment) mDetailsAdapter.getItem(0)).updateOpinion();
                        break;
                    case RATING:
                        ((OpinionDetailsRatingOpinionFragment) mDetailsAdapter.getItem(0)).updateOpinion();
                        break;
                    case MULTIPLE_CHOICE:
                        ((OpinionDetailsMultipleChoiceOpinionFragment) mDetailsAdapter.getItem(0)).updateOpinion();
                        break;
                }
            });
        }
    }

    /**
     * Handle (callback) for having received an update to an application
     *
     * @param application The updated application
     */
    @Override
    public void handleApplicationUpdated(Application application) {
        // Null updates, other board kinds and other applications' topics are ignored. mApplication
        // is replaced before the UI block, which hands it to the state page at index 0 and shows a
        // toast.
        if (application != null && mGroupType == GroupType.APPLICATION && mTopic != null && mTopic.equals(application.getTopic())) {
            mApplication = application;
            runOnUiThread(() -> {
                if (mApplication != null) {
                    ((ApplicationStateOverviewFragment) mDetailsAdapter.getItem(0)).onApplicationUpdated(mApplication);
                }
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.application_state_updated);
            });
        }
    }

    /**
     * Callback for when a ChatAllocatorMessage is received
     *
     * @param groupTopic The topic of the group the message is for
     * @param amount the amount of messages we received
     */
    @Override
    public void handleChatAllocatorMessage(String groupTopic, int amount) {
        // Ignores replies for other topics, and replies that arrive before onResume has created
        // the adapter.
        if (mAdapter != null && mTopic != null && mTopic.equals(groupTopic)) {
            if (mCheckingForNewerMessages) {
                // Reads the first stored page from offset 0, newest first, and keeps the leading
                // run of messages newer than the adapter's newest one. Example: with the adapter's
                // newest at 100 and stored timestamps 130, 120, 100, 90, newMessages becomes 130,
                // 120 and the loop stops at 100.
                List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(groupTopic, 0, false);
                long timestampOfNewest = mAdapter.getNewestTimestamp();
                // First message in the list is the newest, if it differs from what we have, collect the newer messages
                List<CommMessage> newMessages = new ArrayList<>();
                // If the newest stored timestamp equals the adapter's, nothing is new and the list
                // stays empty.
                if (messages.size() > 0 && messages.get(0).getTimestamp() != timestampOfNewest) {
                    for (CommMessage message : messages) {
                        if (message.getTimestamp() > timestampOfNewest) {
                            newMessages.add(message);
                        } else {
                            break;
                        }
                    }
                }
                runOnUiThread(() -> {
                    if (newMessages.size() > 0) {
                        mAdapter.addNewerMessages(newMessages);
                        // While a media intent is pending, the list is neither scrolled nor
                        // badged. Otherwise, a user at position 0 is scrolled to the new messages;
                        // anyone further away gets the count added to the badge, and the indicator
                        // is shown.
                        if (!mIsMediaIntentReceived || mMediaRequestData == null) {
                            if (mLayoutManager.findFirstVisibleItemPosition() < 1) {
                                scrollToFirstPosition();
                            } else {
                                // mScrollingToFirst makes the scroll listener reset the badge once
                                // position 0 is reached.
                                mScrollingToFirst = true;
                                mNewMsgCount += newMessages.size();
                                setMsgBadge();
                                showNewMessageIndicator();
                            }
                        }
                    }
                    // A media intent that onResume deferred is sent here, once the newer messages
                    // are in.
                    if (mIsMediaIntentReceived && mMediaRequestData != null) {
                        sendMediaFromIntent();
                    }
                    // Ends the newer-message check and the loading state, and records the item
                    // count as the baseline the scroll listener compares against.
                    mCheckingForNewerMessages = false;
                    mLoadingMessages = false;
                    mMessagesPreviousTotal = mAdapter.getItemCount();
                });
            } else {
                // Older-page branch: reads the next page, starting at the adapter's current item
                // count. A page of fewer than 50 marks the end; for example, 30 returned while 120
                // are shown sets mEndReached and stops further paging.
                List<CommMessage> messages = DbChatsManager.getMessagesFromTopic(groupTopic, mAdapter.getItemCount(), false);
                if (messages.size() < 50) {
                    mEndReached = true;
                }
                runOnUiThread(() -> {
                    // mLoadingMessages is not cleared here. The scroll listener clears it once the
                    // item count exceeds mMessagesPreviousTotal.
                    if (messages.size() > 0) {
                        mAdapter.addOlderMessages(messages);
                    }
                });
            }
        }
    }

    /**
     * Callback for when we have received updated opinions
     *
     * @param opinions The updated opinions
     */
    @Override
    public void handleOpinionsUpdate(List<BaseOpinion> opinions) {
        if (mGroupType == GroupType.OPINION) {
            // Scans the list for this board's topic, applies the first match's poll options and
            // refreshes the poll page. Entries after a match are not checked.
            for (BaseOpinion opinion : opinions) {
                if (mOpinion.getTopic().equals(opinion.getTopic())) {
                    mOpinion.setPollOptions(opinion.getPollOptions());
                    runOnUiThread(()-> {
                        switch (mOpinion.getPollType()) {
                            case YES_NO:
                                ((OpinionDetailsYesNoOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(opinion.getPollOptions());
                                break;
                            case MULTI:
                                ((OpinionDetailsMultiOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(opinion.getPollOptions());
                                break;
                            case RATING:
                                ((OpinionDetailsRatingOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(opinion.getPollOptions());
                                break;
                            case MULTIPLE_CHOICE:
                                ((OpinionDetailsMultipleChoiceOpinionFragment) mDetailsAdapter.getItem(0)).onVoteReceived(opinion.getPollOptions());
                                break;
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Handler (callback) for when we receive a user update
     *
     * @param userList the new list of members of the current company
     */
    @Override
    public void handleUsers(List<User> userList) {
        // Null or empty member lists are ignored.
        if (userList != null && userList.size() > 0) {
            // Let's not bother if we are not building the drawer
            if (mDrawerMembersAdapter != null) {
                runOnUiThread(() -> mDrawerMembersAdapter.updateMembers(userList));
            }
        }
    }

    /**
     * Handler (callback) for when we received confirmation from the file server that it has stored our file
     *
     * @param filename the original filename
     * @param path the path (filename) at which the file server has stored it
     */
    @Override
    public void handleFileStoredMessage(String filename, String path) {
        // Passes the stored path to every media details page, on the main thread; boards with no
        // media page do nothing.
        for (Fragment fragment : mDetailsAdapter.getFragments()) {
            if (fragment instanceof MediaDetailsFragment) {
                runOnUiThread(() -> ((MediaDetailsFragment) fragment).handleFileStored(filename, path));
            }
        }
    }

    /**
     * Handler (callback) for when the file server responded with an error on storing our file
     *
     * @param topic The topic of the group we have an error on storing the file reference for
     * @param timestamp The timestamp at which we tried storing the reference
     */
    @Override
    public void handleFileStoredErrorMessage(String topic, String timestamp) {
        // The error is shown inside the loop, once for each media page found. With no media page,
        // neither a fragment nor the user is told.
        for (Fragment fragment : mDetailsAdapter.getFragments()) {
            if (fragment instanceof MediaDetailsFragment) {
                runOnUiThread(() -> {
                    ((MediaDetailsFragment) fragment).handleFileStoredError();
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), StatusCode.UNKNOWN_ERROR, MessageType.ATTACHMENT);
                });
            }
        }
    }

    /**
     * Handler (callback) for when an error has occurred.
     *
     * @param statusCode The status code of the error.
     * @param messageType The type of message that failed.
     */
    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        // Without a connection, only report, vote and application errors are shown. Failed chat
        // messages (TEXT, IMAGE, VIDEO, FILE) show nothing in this branch.
        if (statusCode == StatusCode.NO_CONNECTION) {
            switch (messageType) {
                case REPORT_USER:
                case OPINION_VOTE:
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                    break;
                case UPDATE_APPLICATION:
                case UPDATE_APPLICATION_STATE:
                    // For application updates, the application is reloaded from the database and
                    // handed to the state page, so the page shows the stored state.
                    if (mApplication != null) {
                        mApplication = DbApplicationsManager.getApplicationWithTopic(mApplication.getTopic());
                        ((ApplicationStateOverviewFragment) mDetailsAdapter.getItem(0)).onApplicationUpdated(mApplication);
                    }

                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                    break;
            }
        } else {
            // For other status codes, a failed chat message makes the send button visible first,
            // then falls through to show the error.
            switch (messageType) {
                case TEXT:
                case IMAGE:
                case VIDEO:
                case FILE:
                    mInputEnter.setVisibility(View.VISIBLE);
                    // No break
                case REPORT_USER:
                case OPINION_VOTE:
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                    break;
                case UPDATE_APPLICATION:
                case UPDATE_APPLICATION_STATE:
                    if (mApplication != null) {
                        mApplication = DbApplicationsManager.getApplicationWithTopic(mApplication.getTopic());
                        ((ApplicationStateOverviewFragment) mDetailsAdapter.getItem(0)).onApplicationUpdated(mApplication);
                    }

                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                    break;
            }
        }
    }

    /**
     * Click listener for the buttons
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the Integer tag set in onCreate and onCreateOptionsMenu: 10 is the send
        // button, 11 the new-message indicator and 12 the attachment action. Every view given this
        // listener must carry an Integer tag, because a null tag throws when unboxed.
        switch ((Integer) view.getTag()) {
            case 10:
                // Sends the input text, then reports that typing has stopped.
                sendMqttTextMessage(mInputEt.getText().toString());
                onTypingChanged(false);
                break;
            case 11:
                hideNewMessageIndicator();
                break;
            case 12:
                // Looking up the fragment by tag stops a second tap from adding the menu dialog
                // twice.
                if (getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG) == null) {
                    mMenuDialogFragment.show(getSupportFragmentManager(), ContextMenuDialogFragment.TAG);
                }
                break;
        }
    }

    /**
     * SoftKeyboardStateListener methods
     */
    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        // INVISIBLE hides the overview header while the keyboard is up but keeps its space in the
        // layout.
        mOverviewLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSoftKeyboardClosed() {
        mOverviewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Listener for text input. The text is sent when the user presses the Done action
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action sends. Returning true consumes it; other actions return false and
        // get default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            sendMqttTextMessage(mInputEt.getText().toString());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The TextWatcher callbacks are required by the interface but do nothing on boards.
     */
    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Toggles the details pager, its touch interceptor and the skittles. Closing restores the
     * section label through checkSection for the last visible item; opening hides the label. When
     * mShowOverviewDetails is false, taps do nothing.
     */
    public void clickedOnOverview(View view) {
        if (mShowOverviewDetails) {
            if (mDetailsVisible) {
                mDetailsVisible = false;
                mDetailsInterceptorView.setVisibility(View.GONE);
                mOverviewPager.setVisibility(View.GONE);

                if (mShowSkittles) {
                    mSkittlesView.hideSkittles();
                }

                checkSection(mLastVisibleItem);
            } else {
                mDetailsVisible = true;
                mDetailsInterceptorView.setVisibility(View.VISIBLE);
                mOverviewPager.setVisibility(View.VISIBLE);

                if (mShowSkittles) {
                    mSkittlesView.showSkittles();
                }

                mSectionTv.setVisibility(View.GONE);
            }
        }
    }

    private class SkittlesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The clicked skittle's tag is used as the page index. The page changes through
            // changeDetailsFragment, the selected skittle moves, and the pager gets a new layout
            // pass.
            int position = (int) view.getTag();
            if (mCurrentDetailsFragment != position) {
                changeDetailsFragment(position);

                if (mShowSkittles) {
                    mSkittlesView.changeSelectedSkittle(position);
                }

                mOverviewPager.requestLayout();
            }
        }
    }

    private void changeDetailsFragment(int position) {
        if (mCurrentDetailsFragment != position) {
            // mCurrentDetailsFragment is updated before setCurrentItem, so the onPageSelected call
            // that follows sees the same position and does not redo the skittle change.
            mCurrentDetailsFragment = position;
            mOverviewPager.setCurrentItem(position);
        }
    }

    class DetailsPageChangedListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Empty
        }

        @Override
        public void onPageSelected(int position) {
            // Ignores positions already recorded by changeDetailsFragment; only a swipe gets this
            // far.
            if (mCurrentDetailsFragment != position) {
                mCurrentDetailsFragment = position;

                // The change may be triggered by the user swiping, so keep the selected skittle in sync
                if (mShowSkittles) {
                    mSkittlesView.changeSelectedSkittle((position));
                }

                mOverviewPager.requestLayout();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Empty
        }
    }

    /**
     * Drives Glide request pausing, the new-message indicator and badge, loading of older pages,
     * and the section label, all from scroll events.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Keeps a nested onScrolled call from running the bookkeeping while an earlier call is
         * still inside it.
         */
        private boolean mMutex;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (Math.abs(dy) > 0) {
                // Only pause requests when we scroll up or down (so delta Y is not zero)
                GlideApp.with(MyApplication.getContext()).pauseRequests();
            } else {
                // RecyclerView also calls onScrolled with zero deltas after a layout pass; those
                // calls resume image loading.
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }

            if (!mMutex) {
                mMutex = true;

                // The counts are written to inherited fields, which the loading check below also
                // uses.
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mLayoutManager.getItemCount();
                mFirstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                if (!mScrollingToFirst) {
                    // Show the indicator when away from the newest message, hide it at position zero
                    if (!mNewMessageIndicatorVisible && mFirstVisibleItem > 0) {
                        showNewMessageIndicator();
                    } else if (mNewMessageIndicatorVisible && mFirstVisibleItem == 0) {
                        hideNewMessageIndicator();
                    }
                } else {
                    // While scrolling to the newest message after new arrivals, the indicator is
                    // left alone; the badge is cleared only once position 0 is reached.
                    if (mFirstVisibleItem == 0) {
                        mScrollingToFirst = false;
                        mNewMsgCount = 0;
                        setMsgBadge();
                    }
                }

                // Loading is finished once the number of items has increased
                if (mLoadingMessages && mTotalItemCount > mMessagesPreviousTotal) {
                    mLoadingMessages = false;
                    mMessagesPreviousTotal = mTotalItemCount;
                }

                // Requests older messages when no more than about ten items remain past the
                // visible ones. Example: total 60, visible 8, first visible 42 gives 52 <= 52, so
                // a page is requested; mLoadingMessages then blocks repeats until the count grows.
                if (!mLoadingMessages && (mTotalItemCount - mVisibleItemCount) <= (mFirstVisibleItem + 10) && !mEndReached) {
                    getOlderMessages();
                }

                // The section label follows the last visible position.
                checkSection(mLayoutManager.findLastVisibleItemPosition());

                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Image loading resumes whenever scrolling stops, including after an onScrolled call
            // whose last delta was non-zero.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.getContext()).resumeRequests();
            }
        }
    }

    /**
     * Get the older messages from the server
     */
    private void getOlderMessages() {
        // Marks loading and asks the allocator for messages older than the adapter's oldest
        // timestamp. Which branch handles the reply depends on mCheckingForNewerMessages when it
        // arrives.
        mLoadingMessages = true;

        ChatMessageManager.allocateChatMessages(null, mTopic, mAdapter.getOldestTimestamp(), false);
    }

    /**
     * Get the newest messages from the server
     */
    private void getLatestMessages() {
        // Used on later resumes. The reply goes through the newer-messages branch, which compares
        // it against the adapter's newest timestamp.
        mLoadingMessages = true;

        // Use a timestamp far in the future to get the newest messages
        ChatMessageManager.allocateChatMessages(null, mTopic, 4102358400000000L, false);
    }

    /**
     * Getters
     */
    public BaseOpinion getOpinion() {
        return mOpinion;
    }

    public News getNews() {
        return mNews;
    }

    /**
     * Applications carry no media here, so null is returned for them.
     */
    public BaseMedia getMedia() {
        switch (mGroupType) {
            case OPINION:
                return mOpinion.getMedia();
            case NEWS:
                return mNews.getMedia();
            default:
                return null;
        }
    }

    /**
     * For applications this returns a new empty list, not null.
     */
    public List<Tag> getTags() {
        switch (mGroupType) {
            case OPINION:
                return mOpinion.getTags();
            case NEWS:
                return mNews.getTags();
            default:
                return new ArrayList<>();
        }
    }

    public String getTopic() {
        return mTopic;
    }

    @Override
    protected void sendTyping() {
        // Typing state is not sent for boards
    }
}
