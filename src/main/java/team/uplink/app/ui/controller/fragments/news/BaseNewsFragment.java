/*
 * Attaches broadcast listening to a news pager page only while that page is both resumed and the
 * menu-visible one. onResume and setMenuVisibility(true) call bindReceivers, while onPause and
 * setMenuVisibility(false) call unbindReceivers, and the mReceiversBound flag makes repeated calls
 * do nothing. onCreate loads mNews from DbManager by the "topic" argument, so a subclass must be
 * created through withTopic. initSkittles builds the like, confirm and chat buttons from mNews. A
 * tap only sends a request through NewsManager, and a button is recoloured later, when
 * handleNewsLiked or handleNewsConfirm re-reads the news from the database. Subclasses that show
 * downloaded files add bindFileReceivers and unbindFileReceivers to the same bind and unbind path.
 */
package team.uplink.app.ui.controller.fragments.news;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.mqtt.bcreceiver.FileStoredErrorReceiver;
import team.uplink.app.mqtt.bcreceiver.FileStoredReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsConfirmReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsLikedReceiver;
import team.uplink.app.mqtt.bcreceiver.news.NewsUpdatedReceiver;
import team.uplink.app.mqtt.handler.FileStoredErrorHandler;
import team.uplink.app.mqtt.handler.FileStoredHandler;
import team.uplink.app.mqtt.handler.news.NewsConfirmHandler;
import team.uplink.app.mqtt.handler.news.NewsLikedHandler;
import team.uplink.app.mqtt.handler.news.NewsUpdatedHandler;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

/**
 * Base of the news pages of NewsPagerActivity, as BaseNewsActivity is of the news screens: like,
 * confirm and chat buttons for mNews. The pager keeps the pages beside the shown one resumed, so
 * a page listens to broadcasts (and owns the action bar) only while it is the shown page.
 */
public abstract class BaseNewsFragment extends Fragment implements NewsLikedHandler, NewsConfirmHandler {
    /**
     * Each index is the last argument of its BottomSkittlesItem and is matched against the clicked
     * view's tag in OnSkittleClickListener. setCustomColors and animateSkittle take the same index
     * to pick a button.
     */
    private static final int SKITTLE_LIKE_INDEX = 0;
    private static final int SKITTLE_CONFIRM_INDEX = 1;
    private static final int SKITTLE_CHAT_INDEX = 2;

    /**
     * These fields are package-private so subclasses can read them. mNews stays null when the
     * database has no news for mTopic; the skittles are then hidden and NewsFragment builds no
     * content.
     */
    BottomSkittlesView mSkittlesView;
    News mNews;
    String mTopic;

    /**
     * Each receiver field is non-null only while its group is bound and is set back to null on
     * unbind. mNewsUpdatedRcv also serves as the flag that shows whether the file group is bound.
     */
    private NewsLikedReceiver mNewsLikedReceiver;
    private NewsUpdatedReceiver mNewsUpdatedRcv;
    private FileStoredReceiver mFileStoredReceiver;
    private FileStoredErrorReceiver mFileStoredErrorReceiver;
    private NewsConfirmReceiver mNewsConfirmReceiver;
    /**
     * Set by bindReceivers and cleared by unbindReceivers. onResume and setMenuVisibility can both
     * try to bind the same shown page, and this flag stops a second registration.
     */
    private boolean mReceiversBound;
    /**
     * The read message goes out once per fragment instance, so swiping away and back to the page
     * does not send it again.
     */
    private boolean mReadSent;

    /**
     * Returns the fragment it was given with its own type, so a subclass factory can return it
     * directly. onCreate calls requireArguments, which throws IllegalStateException when no
     * arguments were set.
     */
    static <T extends BaseNewsFragment> T withTopic(T fragment, String topic) {
        Bundle args = new Bundle();
        args.putString("topic", topic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mTopic is null if the arguments carry no "topic" key.
        mTopic = requireArguments().getString("topic");
        mNews = DbManager.getInstance().getNewsWithTopic(mTopic);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager leaves its neighbour pages resumed with their menu hidden, so only the shown
        // page binds here.
        if (isMenuVisible()) bindReceivers();
    }

    @Override
    public void onPause() {
        // Unbinding before super.onPause means no broadcast reaches a paused page. The call does
        // nothing if the page was never bound.
        unbindReceivers();
        super.onPause();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // setMenuVisibility can come before the fragment is resumed. Binding is then left to
        // onResume, which checks isMenuVisible itself.
        if (isResumed()) {
            if (menuVisible) bindReceivers();
            else unbindReceivers();
        }
    }

    /**
     * The shown page: its toolbar becomes the action bar, it gets the broadcasts, and its news
     * counts as read once it has been shown.
     */
    void bindReceivers() {
        if (mReceiversBound) return;
        mReceiversBound = true;

        // If mNews is null, no read message is sent and mReadSent stays false.
        if (!mReadSent && mNews != null) {
            mReadSent = true;
            NewsManager.sendNewsRead(null, mNews.getTopic());
        }

        // When the fragment has no view yet, the activity's action bar is left unchanged.
        Toolbar toolbar = getView() != null ? getView().findViewById(R.id.news_item_toolbar) : null;
        if (toolbar != null && getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // New receiver objects are made on every bind because unbindReceivers drops the old ones.
        mNewsLikedReceiver = new NewsLikedReceiver();
        mNewsLikedReceiver.registerHandler(this);
        register(mNewsLikedReceiver, "NEWS_LIKE_INTENT");
        mNewsConfirmReceiver = new NewsConfirmReceiver();
        mNewsConfirmReceiver.registerHandler(this);
        register(mNewsConfirmReceiver, "NEWS_CONFIRM_INTENT");
    }

    void unbindReceivers() {
        // Without this guard, a pause on a page that was never shown would dereference the null
        // receiver fields.
        if (!mReceiversBound) return;
        mReceiversBound = false;

        mNewsLikedReceiver.unregisterHandler(this);
        unregister(mNewsLikedReceiver);
        mNewsLikedReceiver = null;
        mNewsConfirmReceiver.unregisterHandler(this);
        unregister(mNewsConfirmReceiver);
        mNewsConfirmReceiver = null;
    }

    /**
     * Binds the news updated, file stored and file stored error broadcasts to a page that shows
     * downloaded files; false if they are bound already.
     */
    <T extends NewsUpdatedHandler & FileStoredHandler & FileStoredErrorHandler> boolean bindFileReceivers(T page) {
        // Returning false lets NewsFragment.bindReceivers also skip its download progress
        // receiver, which is bound together with this group.
        if (mNewsUpdatedRcv != null) return false;
        mNewsUpdatedRcv = new NewsUpdatedReceiver();
        mNewsUpdatedRcv.registerHandler(page);
        register(mNewsUpdatedRcv, "NEWS_UPDATED_INTENT");
        mFileStoredReceiver = new FileStoredReceiver();
        mFileStoredReceiver.registerHandler(page);
        register(mFileStoredReceiver, "FILE_STORED_INTENT");
        mFileStoredErrorReceiver = new FileStoredErrorReceiver();
        mFileStoredErrorReceiver.registerHandler(page);
        register(mFileStoredErrorReceiver, "FILE_STORED_ERROR_INTENT");
        return true;
    }

    /** Unbinds what bindFileReceivers bound; false if nothing was bound. */
    boolean unbindFileReceivers() {
        // Returning false tells the subclass that its extra receiver is not registered either, so
        // it must not unregister it.
        if (mNewsUpdatedRcv == null) return false;
        unregister(mNewsUpdatedRcv);
        unregister(mFileStoredReceiver);
        unregister(mFileStoredErrorReceiver);
        mNewsUpdatedRcv = null;
        mFileStoredReceiver = null;
        mFileStoredErrorReceiver = null;
        return true;
    }

    /**
     * The action is the company prefix from MyCompanyManager followed by intentName; with prefix
     * P, the like receiver listens for P + "NEWS_LIKE_INTENT". Registration goes through the
     * application-wide manager rather than the fragment, so every register call needs a matching
     * unregister.
     */
    static void register(BroadcastReceiver receiver, String intentName) {
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + intentName);
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(receiver, filter);
    }

    /**
     * Accepts null, so unbinding a receiver that was never made does nothing.
     */
    static void unregister(BroadcastReceiver receiver) {
        if (receiver != null) {
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(receiver);
        }
    }

    /**
     * A callback that arrives after the fragment has left its activity is dropped.
     */
    void runOnUiThread(Runnable runnable) {
        if (getActivity() != null) getActivity().runOnUiThread(runnable);
    }

    /**
     * Toasts use the activity's content view when it exists. Otherwise the fragment's own view is
     * used, which may itself be null.
     */
    View getRootView() {
        return getActivity() != null ? getActivity().findViewById(android.R.id.content) : getView();
    }

    /**
     * The view passed in must contain news_item_skittles_view. With no news, the bar is hidden and
     * no button or listener is added.
     */
    void initSkittles(View view) {
        mSkittlesView = view.findViewById(R.id.news_item_skittles_view);
        if (mNews == null) {
            mSkittlesView.setVisibility(View.GONE);
            return;
        }
        mSkittlesView.setVisibility(View.VISIBLE);
        mSkittlesView.setSkittlesOnStartVisible(true);
        mSkittlesView.addOnClickListener(new OnSkittleClickListener());

        // Accent means liked or confirmed, grey means not.
        mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), CommunityMaterial.Icon2.cmd_thumb_up, R.color.white,
                mNews.isLike() ? R.color.accent : R.color.grey, SKITTLE_LIKE_INDEX));
        // A news item of type NONE gets no confirm button. A CONFIRM item that is not yet
        // confirmed makes its button blink to draw the tap.
        if (mNews.getConfirmationType() != NewsConfirmationType.NONE) {
            mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), CommunityMaterial.Icon.cmd_check, R.color.white,
                    mNews.isConfirmed() ? R.color.accent : R.color.grey, SKITTLE_CONFIRM_INDEX));
            if (mNews.getConfirmationType() == NewsConfirmationType.CONFIRM && !mNews.isConfirmed()) {
                mSkittlesView.animateSkittle(SKITTLE_CONFIRM_INDEX, AnimationUtils.loadAnimation(MyApplication.getContext(), R.anim.blink));
            }
        }
        // The chat button is shown only for an active board. The click checks isBoardActive again
        // because mNews may have been replaced by a newer copy since then.
        if (mNews.isBoardActive()) {
            mSkittlesView.addSkittleView(new BottomSkittlesItem(getContext(), FontAwesome.Icon.faw_comments, R.color.white, R.color.accent, SKITTLE_CHAT_INDEX));
        }
    }

    private class OnSkittleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag is the skittle index set in initSkittles, unboxed to int.
            switch ((int) view.getTag()) {
                case SKITTLE_LIKE_INDEX:
                    // The button is recoloured when the like broadcast arrives.
                    NewsManager.sendNewsLike(null, mNews.getTopic(), !mNews.isLike());
                    break;
                case SKITTLE_CONFIRM_INDEX:
                    showConfirmDialog();
                    break;
                case SKITTLE_CHAT_INDEX:
                    if (mNews.isBoardActive()) goToChat();
                    else Toaster.showToastShort(getRootView(), R.string.news_board_inactive);
                    break;
            }
        }
    }

    private void goToChat() {
        // The chat opens at once if write storage permission is already granted. Otherwise Dexter
        // asks for it, and startChat runs only when it is granted.
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            startChat();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(getRootView(), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // The request goes on without showing any explanation to the user.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            startChat();
        }
    }

    private void startChat() {
        // A callback that arrives after the page has left its activity opens nothing.
        if (getActivity() == null) return;
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
        }
        Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
        intent.putExtra("topic", mNews.getTopic());
        startActivity(intent);
    }

    private void showConfirmDialog() {
        // -1 means no dialog. NONE, and CONFIRM when already confirmed, keep title at -1, so a tap
        // shows nothing. REGISTER when confirmed gets the unregister title and no body text.
        int title = -1;
        int content = -1;
        switch (mNews.getConfirmationType()) {
            case REGISTER:
                title = mNews.isConfirmed() ? R.string.news_unregister : R.string.news_register;
                break;
            case CONFIRM:
                // A confirmation cannot be withdrawn.
                if (!mNews.isConfirmed()) {
                    title = R.string.confirm;
                    content = R.string.confirm_text;
                }
                break;
        }

        if (title != -1 && getActivity() != null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity()).title(title);
            if (content != -1) builder.content(content);
            builder.positiveText(android.R.string.ok).negativeText(android.R.string.cancel).cancelable(true)
                    .onPositive((dialog, which) -> {
                        // The type and state are read again when OK is pressed, since a broadcast
                        // may have replaced mNews while the dialog was open. REGISTER toggles the
                        // state, while CONFIRM only ever sends true.
                        switch (mNews.getConfirmationType()) {
                            case CONFIRM:
                                if (!mNews.isConfirmed()) NewsManager.sendNewsConfirm(null, mNews.getTopic(), true);
                                break;
                            case REGISTER:
                                NewsManager.sendNewsConfirm(null, mNews.getTopic(), !mNews.isConfirmed());
                                break;
                        }
                    }).show();
        }
    }

    @Override
    public void handleNewsLiked(String topic, int count, boolean liked) {
        // This reacts only when liked is true. Topics are compared without regard to case. The
        // button colour comes from the news re-read from the database, not from the count or flag
        // in the broadcast.
        if (liked && mNews != null && topic.equalsIgnoreCase(mNews.getTopic())) runOnUiThread(() -> {
            News news = DbManager.getInstance().getNewsWithTopic(topic);
            // The news may have been deleted, or the page may have no view built.
            if (news == null || mSkittlesView == null) return;
            mNews = news;
            mSkittlesView.setCustomColors(R.color.white, mNews.isLike() ? R.color.accent : R.color.grey, SKITTLE_LIKE_INDEX);
        });
    }

    @Override
    public void handleNewsConfirm(String topic, boolean confirmed) {
        // This reacts to both confirmed and unconfirmed broadcasts, again re-reading the stored
        // news first.
        if (mNews != null && topic.equalsIgnoreCase(mNews.getTopic())) runOnUiThread(() -> {
            News news = DbManager.getInstance().getNewsWithTopic(topic);
            if (news == null || mSkittlesView == null) return;
            mNews = news;
            if (mNews.isConfirmed()) {
                switch (mNews.getConfirmationType()) {
                    case CONFIRM:
                        Toaster.showToastShort(getRootView(), R.string.news_successfully_confirmed);
                        break;
                    case REGISTER:
                        Toaster.showToastShort(getRootView(), R.string.registration_successful);
                        break;
                }
                mSkittlesView.setCustomColors(R.color.white, R.color.accent, SKITTLE_CONFIRM_INDEX);
            } else {
                // Only REGISTER has an undo toast, because a CONFIRM cannot be withdrawn.
                if (mNews.getConfirmationType() == NewsConfirmationType.REGISTER)
                    Toaster.showToastShort(getRootView(), R.string.unregistration_successful);
                mSkittlesView.setCustomColors(R.color.white, R.color.grey, SKITTLE_CONFIRM_INDEX);
            }
        });
    }
}
