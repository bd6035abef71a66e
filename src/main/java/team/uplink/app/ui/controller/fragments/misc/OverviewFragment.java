package team.uplink.app.ui.controller.fragments.misc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.CustomLink;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.ui.controller.activities.form.SelectFormActivity;
import team.uplink.app.ui.controller.activities.misc.ApplicationsActivity;
import team.uplink.app.ui.controller.activities.misc.SettingsActivity;
import team.uplink.app.ui.controller.activities.news.AllNewsActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;
import team.uplink.app.ui.controller.activities.news.NewsPagerActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;
import team.uplink.app.ui.controller.activities.news.WebNewsActivity;
import team.uplink.app.ui.controller.activities.pinboard.PinboardsActivity;
import team.uplink.app.ui.controller.activities.suggestion.SuggestionsActivity;
import team.uplink.app.ui.controller.activities.user.UsersActivity;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * The first tab of the main screen: the user's own name and picture, one tile per enabled feature
 * (settings, staff, pinboards, applications, forms, suggestions, all news) and the company's
 * custom links. A custom link whose parameter is a news topic opens that news; when it is not
 * stored yet, it is asked for and onNewsReceived opens it.
 */
public class OverviewFragment extends Fragment implements View.OnClickListener {
    private ImageView mUserImageView;
    private TextView mUserNameTextView;
    private TextView mUserPositionTextView;
    private TextView mPinboardsBadge;
    private TextView mApplicationsBadge;
    private View mFormsTile;
    private TextView mFormsCountTextView;
    private LinearLayout mLinksLayout;
    private View mProgressBar;
    /**
     * Null until the forms arrive; onMyFormsReceived counts only the forms held here.
     */
    private List<Form> mAllForms;

    public static OverviewFragment newInstance() {
        return new OverviewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overview, container, false);

        mUserImageView = view.findViewById(R.id.overview_user_iv);
        mUserNameTextView = view.findViewById(R.id.overview_user_name_tv);
        mUserPositionTextView = view.findViewById(R.id.overview_user_position_tv);
        mPinboardsBadge = view.findViewById(R.id.overview_pinboards_badge_tv);
        mApplicationsBadge = view.findViewById(R.id.overview_applications_badge_tv);
        mFormsTile = view.findViewById(R.id.overview_forms_tile);
        mFormsCountTextView = view.findViewById(R.id.overview_forms_count_tv);
        mLinksLayout = view.findViewById(R.id.overview_links_layout);
        mProgressBar = view.findViewById(R.id.overview_progress_bar);

        initTile(view, R.id.overview_settings_tile, true);
        initTile(view, R.id.overview_users_tile, true);
        initTile(view, R.id.overview_pinboards_tile, MyUserManager.getInstance().arePinboardsEnabled());
        initTile(view, R.id.overview_applications_tile, MyUserManager.getInstance().areApplicationsEnabled());
        initTile(view, R.id.overview_forms_tile, MyUserManager.getInstance().areFormsEnabled());
        initTile(view, R.id.overview_suggestions_tile, CompanySettings.SUGGESTIONS_ENABLED);
        initTile(view, R.id.overview_all_news_tile, MyUserManager.getInstance().areNewsEnabled());
        view.findViewById(R.id.overview_user_layout).setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateCustomLinks();
        updatePinboardsBadge();
        updateApplicationBadge();
    }

    /**
     * Shows the own user each time the overview comes to the front: back from another screen the
     * own picture may be new (the staff list leads to the own profile).
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUserView();
    }

    /**
     * A tile is shown only while its feature is on, and only a shown tile reacts to taps.
     */
    private void initTile(View view, int id, boolean enabled) {
        View tile = view.findViewById(id);
        tile.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            tile.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.overview_settings_tile || id == R.id.overview_user_layout) {
            // The settings hold the profile; MainActivity reads request code 312's result.
            getActivity().startActivityForResult(new Intent(getActivity(), SettingsActivity.class), 312);
        } else if (id == R.id.overview_users_tile) {
            startActivity(new Intent(getActivity(), UsersActivity.class));
        } else if (id == R.id.overview_pinboards_tile) {
            NotificationsManager.getInstance().resetNotifications(NotificationsManager.PINBOARDS_INDEX);
            updatePinboardsBadge();
            startActivity(new Intent(getActivity(), PinboardsActivity.class));
        } else if (id == R.id.overview_applications_tile) {
            NotificationsManager.getInstance().resetNotifications(NotificationsManager.APPLICATIONS_INDEX);
            updateApplicationBadge();
            startActivity(new Intent(getActivity(), ApplicationsActivity.class));
        } else if (id == R.id.overview_forms_tile) {
            startActivity(new Intent(getActivity(), SelectFormActivity.class));
        } else if (id == R.id.overview_suggestions_tile) {
            startActivity(new Intent(getActivity(), SuggestionsActivity.class));
        } else if (id == R.id.overview_all_news_tile) {
            startActivity(new Intent(getActivity(), AllNewsActivity.class));
        }
    }

    /**
     * Shows the stored profile of the logged-in user; the picture is keyed by its timestamp so a
     * new picture replaces the cached one.
     */
    public void updateUserView() {
        if (mUserNameTextView == null) {
            return;
        }
        User user = DbManager.getInstance().getUser(MyUserManager.getInstance().getUserId());
        if (user == null) {
            mUserNameTextView.setText(MyUserManager.getInstance().getUsername());
            mUserPositionTextView.setText(null);
            return;
        }
        mUserNameTextView.setText(user.getName());
        mUserPositionTextView.setText(user.getPosition());
        GlideApp.with(MyApplication.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(user.getId()))
                .signature(new ObjectKey(user.getId() + user.getImageTimestamp()))
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .placeholder(R.drawable.group_image_placeholder)
                .error(R.drawable.group_image_placeholder)
                .into(mUserImageView);
    }

    /**
     * Rebuilds the link list from the database, one row per link, sorted by title there.
     */
    public void updateCustomLinks() {
        if (mLinksLayout == null) {
            return;
        }
        mLinksLayout.removeAllViews();
        if (!MyUserManager.getInstance().areCustomLinksEnabled()) {
            mLinksLayout.setVisibility(View.GONE);
            return;
        }
        List<CustomLink> links = DbManager.getInstance().getCustomLinks();
        LayoutInflater inflater = LayoutInflater.from(mLinksLayout.getContext());
        for (CustomLink link : links) {
            TextView row = (TextView) inflater.inflate(R.layout.item_overview_link, mLinksLayout, false);
            row.setText(link.getTitle());
            row.setOnClickListener(v -> openLink(link));
            mLinksLayout.addView(row);
        }
        mLinksLayout.setVisibility(links.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openLink(CustomLink link) {
        String param = link.getParam() != null ? link.getParam().trim() : "";
        if (GroupsHelper.getGroupType(param) == GroupType.NEWS) {
            News news = DbManager.getInstance().getNewsWithTopic(param);
            if (news != null) {
                openNews(news);
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                NewsManager.getSpecificNews(null, Collections.singletonList(param));
            }
            return;
        }

        Intent intent;
        switch (link.getType()) {
            case APP:
                intent = MyApplication.getContext().getPackageManager().getLaunchIntentForPackage(param);
                break;
            case MAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + param));
                break;
            case PHONE:
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + param.replace(" ", "")));
                break;
            case WEB:
            default:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(param.contains("://") ? param : "https://" + param));
                break;
        }
        if (intent == null) {
            // An app link names a package that is not installed.
            Toaster.showToastShort(mLinksLayout, R.string.no_app_for_link);
            return;
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.showToastShort(mLinksLayout, R.string.no_app_for_link);
        }
    }

    /**
     * Ends the wait of a news link. A null list (an error) only hides the progress bar.
     */
    public void onNewsReceived(List<News> news) {
        if (mProgressBar == null) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        if (news != null && !news.isEmpty()) {
            openNews(news.get(0));
        }
    }

    /**
     * Opens a stored news item in the swipe pager, which shows each kind through its own fragment;
     * one that is not stored (the pager reads its items from the database) opens the news screen of
     * its kind.
     */
    private void openNews(News news) {
        Class<?> screen;
        switch (news.getType()) {
            case NEWS_PDF:
                screen = PdfNewsActivity.class;
                break;
            case NEWS_LINK:
                screen = WebNewsActivity.class;
                break;
            default:
                screen = NewsActivity.class;
                break;
        }
        if (DbManager.getInstance().getNewsWithTopic(news.getTopic()) != null) {
            screen = NewsPagerActivity.class;
        }
        Intent intent = new Intent(MyApplication.getContext(), screen);
        intent.putExtra("topic", news.getTopic());
        intent.putExtra(NewsPagerActivity.NEWS_FLIPPER_INTENT_CALLING_ACTIVITY, NewsPagerActivity.CALLING_ACTIVITY_MAIN);
        getActivity().startActivityForResult(intent, 4321);
    }

    public void updatePinboardsBadge() {
        setBadge(mPinboardsBadge, NotificationsManager.PINBOARDS_INDEX);
    }

    public void updateApplicationBadge() {
        setBadge(mApplicationsBadge, NotificationsManager.APPLICATIONS_INDEX);
    }

    private void setBadge(TextView badge, int index) {
        if (badge != null) {
            badge.setText(NotificationsManager.getInstance().getNotifications(index));
            badge.setVisibility(NotificationsManager.getInstance().doNotificationsExist(index) ? View.VISIBLE : View.GONE);
        }
    }

    public void onAllFormsReceived(List<Form> forms) {
        mAllForms = forms != null ? forms : new ArrayList<>();
    }

    /**
     * Shows how many of the known forms the user may fill in; without any, the forms tile hides.
     */
    public void onMyFormsReceived(List<String> formIds) {
        if (mFormsTile == null || formIds == null) {
            return;
        }
        int count = 0;
        if (mAllForms != null) {
            for (Form form : mAllForms) {
                if (formIds.contains(form.getId())) {
                    count++;
                }
            }
        } else {
            count = formIds.size();
        }
        mFormsCountTextView.setText(String.valueOf(count));
        mFormsTile.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
