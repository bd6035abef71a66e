/*
 * Shows a list of Application items in a RecyclerView, keeping the newest at index 0: addItem and
 * addNewerItems insert at the front, addItems appends older pages, and getOldestTimestamp reads
 * the last entry to page further back. Each row binds title, text, time, tag chips, the creator's
 * avatar through Glide and a spinner of application states. The topic string identifies an item
 * throughout. It is used to find, skip and remove items, and it is stored as the tag of the row
 * and of the spinner so the click and selection callbacks can report it. The state list loaded in
 * the constructor maps spinner positions to state ids.
 */
package team.uplink.app.ui.controller.adapters.application;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.controller.activities.misc.ApplicationsActivity;
import team.uplink.app.ui.objects.views.NDSpinner;

public class ApplicationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Caches the views of one application_item row so that binding does not search the layout
     * again.
     */
    public class ApplicationViewHolder extends RecyclerView.ViewHolder {

        TagContainerLayout mTagContainerLayout;
        TextView mTitleTv;
        TextView mTextTv;
        ImageView mImageIv;
        TextView mTimeTv;
        TextView mCreatorTv;
        ImageView mCreatorIv;
        View mItemView;
        TextView mStateTv;
        NDSpinner mSpinner;

        public ApplicationViewHolder(View itemView) {
            super(itemView);
            mTagContainerLayout = itemView.findViewById(R.id.item_tag_container_layout);
            mTitleTv = itemView.findViewById(R.id.item_title_tv);
            mTextTv = itemView.findViewById(R.id.item_text_tv);
            mImageIv = itemView.findViewById(R.id.item_image_iv);
            mTimeTv = itemView.findViewById(R.id.item_time_tv);
            mCreatorTv = itemView.findViewById(R.id.item_source_tv);
            mCreatorIv = itemView.findViewById(R.id.item_source_iv);
            mItemView = itemView.findViewById(R.id.item);
            mStateTv = itemView.findViewById(R.id.item_state_tv);
            mSpinner = itemView.findViewById(R.id.states_spinner);
        }
    }

    /**
     * The add methods keep this list newest first, so index 0 holds the newest item and the last
     * index the oldest.
     */
    private List<Application> mApplications;
    /**
     * Loaded once in the constructor. A spinner position is used as an index into this list to get
     * the state id.
     */
    private List<ApplicationState> mStates;
    private Tag mTag;
    private ApplicationsActivity.OnClickedOnApplicationListener mListener;
    /**
     * When true, updateList() loads applications across all tags; otherwise it loads those of
     * mTag.
     */
    private boolean mAllMyTags;
    private ApplicationsActivity.OnCommentClickedListener mCommentClickedListener;
    private View.OnClickListener mCommentClickListener;
    private ApplicationsActivity.OnStateChangedListener mOnStateChangedListener;
    private ApplicationState mState;

    public ApplicationsAdapter(Tag tag, boolean allMyTags, ApplicationsActivity.OnClickedOnApplicationListener listener,
                               ApplicationsActivity.OnCommentClickedListener commentClickedListener,
                               ApplicationsActivity.OnStateChangedListener onStateChangedListener) {
        super();
        this.mTag = tag;
        this.mApplications = new ArrayList<>();
        this.mAllMyTags = allMyTags;
        this.mListener = listener;
        this.mCommentClickedListener = commentClickedListener;
        this.mCommentClickListener = new ApplicationsAdapter.CommentsClickedListener();
        this.mOnStateChangedListener = onStateChangedListener;
        // The spinner adapter in onBindViewHolder loads the states again, and onItemSelected looks
        // the chosen position up here, so both lists must come back in the same order.
        mStates = DbApplicationsManager.getAllApplicationStates();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.application_item, parent, false);
        return new ApplicationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null entry in the list is left unbound, so it keeps whatever content the recycled
        // holder showed last.
        Application item = mApplications.get(position);
        if (item != null) {
            final ApplicationViewHolder viewHolder = (ApplicationViewHolder) holder;

            viewHolder.mTitleTv.setText(item.getTitle());
            // Null or empty text hides the view. The else branch sets VISIBLE again because a
            // recycled holder may still have it GONE.
            if (item.getText() == null || item.getText().length() == 0) {
                viewHolder.mTextTv.setVisibility(View.GONE);
            } else {
                viewHolder.mTextTv.setVisibility(View.VISIBLE);
                viewHolder.mTextTv.setText(item.getText());
            }
            viewHolder.mTimeTv.setText(DateHelper.getDateFormattedFromMicros(item.getTimestamp()));
            viewHolder.mCreatorTv.setText(item.getCreatorName());
            GlideApp.with(MyApplication.getContext()).load(MediaUtils.getUserProfileGlideUrl(item.getCreator()))
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .dontAnimate()
                    .into(viewHolder.mCreatorIv);

            // onClick reads this topic back from the tag to report which application was tapped.
            viewHolder.mItemView.setTag(item.getTopic());
            viewHolder.mItemView.setOnClickListener(this);

            // Clearing first drops the chips of the item this holder showed before.
            viewHolder.mTagContainerLayout.removeAllTags();
            viewHolder.mTagContainerLayout.setTags(TagsHelper.getTagNames(item.getTags()));

            // Position 0 is kept when the item has no state or its state id is not in mStates.
            // Example: states with ids a, b and c, and an item in state b, give index 1.
            int selectedIndex = 0;
            if (item.getState() != null) {
                for (int i = 0; i < mStates.size(); i++) {
                    if (mStates.get(i).getId().equals(item.getState().getId())) {
                        selectedIndex = i;
                        break;
                    }
                }
            }

            // The last argument tells the spinner adapter whether the item has a state. With none,
            // the closed spinner shows the select_state hint at position 0 instead of the first
            // state's name.
            StatesSpinAdapter adapter = new StatesSpinAdapter(MyApplication.getContext(), R.layout.spinner_text_item, DbApplicationsManager.getAllApplicationStates(), true, item.getState() != null);
            viewHolder.mSpinner.setAdapter(adapter);
            int finalSelectedIndex = selectedIndex;

            // The listener is removed before setSelection so that this programmatic selection is
            // not reported as a state change through the listener from an earlier binding.
            viewHolder.mSpinner.setOnItemSelectedListener(null);
            viewHolder.mSpinner.setSelection(finalSelectedIndex, false);
            // The topic goes on the spinner itself and onItemSelected reads it from parent, so the
            // callback reports the item currently bound to this holder.
            viewHolder.mSpinner.setTag(item.getTopic());

            viewHolder.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes mStates, so the reported id belongs to the state at the
                    // chosen spinner row.
                    mOnStateChangedListener.onStateChanged((String) parent.getTag(), mStates.get(position).getId());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mApplications.size();
    }

    /**
     * Adds a item to the list
     */
    public void addItem(Application application) {
        if (application != null) {
            // Goes to index 0 as the newest item. A null argument is ignored and nothing is
            // notified.
            mApplications.add(0, application);
            notifyItemInserted(0);
        }
    }

    /**
     * Appends at the end as older items, leaving out those already listed: the answers of several
     * requests for the same page can come in. The notify call comes at once, as clear's does, so
     * RecyclerView always knows the list as it is.
     */
    public void addItems(List<Application> applications) {
        if (applications != null && applications.size() > 0) {
            int oldSize = mApplications.size();
            for (Application application : applications) {
                // This topic check also catches repeats inside the incoming list, because earlier
                // copies have already been added. Example: 3 listed items and an incoming page of
                // 2, one of them already listed, give a list of 4 and notifyItemRangeInserted(3,
                // 1).
                if (getItem(application.getTopic()) == null) {
                    mApplications.add(application);
                }
            }
            notifyItemRangeInserted(oldSize, mApplications.size() - oldSize);
        }
    }


    /**
     * Takes only the leading run of incoming items newer than the current first entry and stops at
     * the first one that is not, so the incoming list must be sorted newest first. Example: with
     * 100 as the newest listed timestamp, incoming 120, 110, 90, 130 adds 120 and 110; 130 is
     * never reached. An empty adapter goes through addItems instead, which skips known topics.
     */
    public void addNewerItems(List<Application> applications) {
        if (mApplications.size() == 0) {
            addItems(applications);
        } else {
            if (applications != null && applications.size() > 0) {
                List<Application> itemsToAdd = new ArrayList<>();
                int i = 0;
                while (i < applications.size() && applications.get(i).getTimestamp() > mApplications.get(0).getTimestamp()) {
                    itemsToAdd.add(applications.get(i));
                    i++;
                }
                if (itemsToAdd.size() > 0) {
                    // addAll at index 0 keeps the incoming order, so the newest incoming item
                    // becomes index 0.
                    mApplications.addAll(0, itemsToAdd);
                    notifyItemRangeInserted(0, itemsToAdd.size());
                }
            }
        }
    }

    /**
     * Removes the item with the topic of the given application
     *
     * @param application
     */
    public void removeItem(Application application) {
        if (application != null) {
            removeItem(application.getTopic());
        }
    }

    /**
     * Removes only the first item with an equal topic and returns. An unknown topic changes
     * nothing.
     */
    public void removeItem(String topic) {
        for (int i = 0; i < mApplications.size(); i++) {
            if (mApplications.get(i).getTopic().equals(topic)) {
                mApplications.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * Linear scan by topic. Returns null when no item matches.
     */
    public Application getItem(String topic) {
        for (int i = 0; i < mApplications.size(); i++) {
            if (mApplications.get(i).getTopic().equals(topic)) {
                return mApplications.get(i);
            }
        }
        return null;
    }

    /**
     * Passes the clicked item to the containing activity
     *
     * @param view
     */
    @Override
    public void onClick(final View view) {
        // The tag was set to the topic in onBindViewHolder. A view without a tag, or a listener
        // cleared by removeListener, ends the click here.
        String topic = (String) view.getTag();
        if (topic != null) {
            if (mListener != null)
                mListener.onClickedOnApplication(topic);
        }
    }


    /**
     * Updates a specific item
     *
     * @param topic
     */
    public void updateItem(String topic) {
        // The size is read once. That holds because the loop replaces or removes one item and then
        // stops.
        int i = 0;
        int size = mApplications.size();
        while (i < size) {
            // Null entries are skipped rather than compared.
            if (mApplications.get(i) != null) {
                if (mApplications.get(i).getTopic().equals(topic)) {
                    // found in list
                    Application newItem = DbApplicationsManager.getApplicationWithTopic(topic);
                    if (newItem == null) {
                        mApplications.remove(i);
                        notifyItemRemoved(i);
                        break;
                    }
                    mApplications.set(i, newItem); // replace item
                    // The change is announced 300 ms later on the main thread, so the row shows
                    // the old content until then. The index is looked up again at that time
                    // because items may have been added or removed in between; if the new object
                    // is gone, nothing is notified.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        int index = mApplications.indexOf(newItem);
                        if (index >= 0) {
                            notifyItemChanged(index);
                        }
                    }, 300);
                    break;
                }
            }
            i++;
        }
    }

    /**
     * Replaces the whole content. The old count is taken before clearing so the remove notice
     * covers every old row, and then all new rows are announced. data must not be null, since
     * ArrayList.addAll rejects null.
     */
    public void updateList(List<Application> data) {
        int oldItemsCount = mApplications.size();
        mApplications.clear();
        mApplications.addAll(data);
        notifyItemRangeRemoved(0, oldItemsCount);
        notifyItemRangeInserted(0, mApplications.size());
    }

    public void updateList() {
        // With mAllMyTags set, the query uses the same constant that getOldestTimestamp returns
        // for an empty list, and 0. Otherwise mTag must be non-null.
        List<Application> newItems = mAllMyTags ? DbApplicationsManager.getApplications(4102358400000000L, 0) : DbApplicationsManager.getApplicationsFromTag(mTag.getId());
        updateList(newItems);
    }

    public void clear() {
        int oldListSize = mApplications.size();
        // An empty list sends no notify call.
        if (oldListSize > 0) {
            mApplications.clear();
            notifyItemRangeRemoved(0, oldListSize);
        }
    }

    public void removeListener() {
        // After this call, onClick still runs but reports nothing.
        this.mListener = null;
    }

    public long getOldestTimestamp() {
        if (mApplications.size() > 0) {
            // Returns one less than the last (oldest) entry's timestamp, e.g. 5000 gives 4999. An
            // empty list gives the fixed constant.
            return mApplications.get(getItemCount() - 1).getTimestamp() - 1;
        } else {
            return 4102358400000000L;
        }
    }

    /**
     * Reports the topic stored as the clicked view's tag to the comment listener.
     */
    public class CommentsClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String topic = (String) v.getTag();
            if (topic != null) {
                if (mListener != null)
                    mCommentClickedListener.onClickedOnComment(topic);
            }
        }
    }
}
