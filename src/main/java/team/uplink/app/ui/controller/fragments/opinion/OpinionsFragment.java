/*
 * Keeps one list of polls inside the adapter and shows each poll as a card whose option rows
 * either vote on click or show counts. Rows come from the database a page at a time, using the
 * number of rows already shown as the offset. Requests go to OpinionsManager for the newest polls,
 * older pages and current results. The public update methods find a poll by topic, change the
 * in-memory object, store it through DbManager where needed and redraw only that row. While the
 * adapter is still null, before onCreateView, each public entry point changes nothing.
 */
package team.uplink.app.ui.controller.fragments.opinion;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * The polls tab: the stored opinions, newest first, 50 per page, each with its options. A tap on
 * an option votes; once voted, the options show their counts. A tap on the poll opens its board.
 * Like the news tab, it loads from the database and asks the server only when that is empty.
 */
public class OpinionsFragment extends Fragment {
    /**
     * Used as the start bound for the first page from both the database and the server, and
     * returned by getOldestTimestamp when the list is empty.
     */
    private static final long NEWEST = 4102358400000000L;

    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private OpinionsAdapter mAdapter;
    /**
     * Turned false by an empty database page, which stops scroll paging until setUpdating turns it
     * true again.
     */
    private boolean mMoreItemsAvailable = true;
    /**
     * Set while older polls were asked of the server, so scrolling asks once per page.
     */
    private boolean mLoadingItems;

    public static OpinionsFragment newInstance() {
        return new OpinionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_opinions, container, false);

        mRecyclerView = view.findViewById(R.id.opinions_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new OpinionsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mEmptyView = view.findViewById(R.id.empty);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Paging starts on a downward scroll within ten rows of the end. With 50 rows and
                // row 41 the last visible, 50 - 41 = 9 triggers a request for polls older than the
                // last row.
                int last = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                if (dy > 0 && mMoreItemsAvailable && !mLoadingItems && mAdapter.getItemCount() - last <= 10) {
                    // Set before the request so that further scroll events ask nothing more until
                    // addOlderOpinions clears it.
                    mLoadingItems = true;
                    OpinionsManager.getOpinions(null, mAdapter.getOldestTimestamp(), null);
                }
            }
        });

        mSwipeRefreshLayout = view.findViewById(R.id.frag_opinions_srl);
        // A pull asks the server for the newest polls; they arrive through addOlderOpinions.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (ConnectionDetector.isConnected()) {
                // The list is cleared first because addOlderOpinions uses the row count as the
                // database offset; with no rows it fills from the first page.
                mAdapter.mOpinions.clear();
                mAdapter.notifyDataSetChanged();
                startRefreshing();
                OpinionsManager.getOpinions(null, NEWEST, null);
            } else {
                // Offline, the spinner is stopped at once, since nothing was asked.
                mSwipeRefreshLayout.setRefreshing(false);
                Toaster.showToastShort(mRecyclerView, R.string.no_internet_connection);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpdating();
    }

    /**
     * Reloads the list from the start and clears the tab's badge. An empty database asks the
     * server; otherwise the current counts of the shown polls are asked for.
     */
    public void setUpdating() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.mOpinions.clear();
        mAdapter.notifyDataSetChanged();
        // Paging is allowed again after a full reload.
        mMoreItemsAvailable = true;
        // A negative index skips the badge reset; getActivity() is cast to MainActivity, so the
        // host must be one.
        if (MainActivity.MAIN_OPINIONS_FRAGMENT_INDEX >= 0) {
            ((MainActivity) getActivity()).resetBottomNotification(MainActivity.MAIN_OPINIONS_FRAGMENT_INDEX);
        }
        // Runs 50 ms later on the refresh layout's handler. The first stored page is loaded and
        // its size decides what follows: no rows asks the server for the newest polls, any rows
        // asks for fresh results of the loaded topics only.
        mSwipeRefreshLayout.postDelayed(() -> {
            addOlderOpinions();
            if (mAdapter.getItemCount() == 0) {
                startRefreshing();
                OpinionsManager.getOpinions(null, NEWEST, null);
            } else {
                List<String> topics = new ArrayList<>();
                for (BaseOpinion opinion : mAdapter.mOpinions) {
                    topics.add(opinion.getTopic());
                }
                OpinionsManager.getOpinionResults(null, topics);
            }
        }, 50);
    }

    /**
     * The spinner stops by itself after five seconds when no answer came.
     */
    private void startRefreshing() {
        mSwipeRefreshLayout.setRefreshing(true);
        // Data reaching addOlderOpinions stops the spinner sooner.
        mSwipeRefreshLayout.postDelayed(() -> mSwipeRefreshLayout.setRefreshing(false), 5000);
    }

    /**
     * Appends the next stored page after the polls shown; an empty page ends paging.
     */
    public void addOlderOpinions() {
        if (mAdapter == null) {
            return;
        }
        // Any call here ends both the spinner and the paging lock.
        mSwipeRefreshLayout.setRefreshing(false);
        mLoadingItems = false;
        // The offset is the current row count, so with 50 rows shown it reads the stored polls
        // after the first 50.
        List<BaseOpinion> opinions = DbManager.getInstance().getOpinions(NEWEST, mAdapter.getItemCount());
        // Paging ends only on an empty page; a page made up only of polls already shown keeps it
        // going.
        mMoreItemsAvailable = opinions.size() > 0;
        for (BaseOpinion opinion : opinions) {
            // contains uses BaseOpinion equality, so a poll already in the list is not added
            // twice.
            if (!mAdapter.mOpinions.contains(opinion)) {
                mAdapter.mOpinions.add(opinion);
            }
        }
        mAdapter.notifyDataSetChanged();
        checkEmpty();
    }

    /**
     * Replaces the shown polls that have the same topic.
     */
    public void updateOpinions(List<BaseOpinion> opinions) {
        if (mAdapter == null) {
            return;
        }
        for (BaseOpinion opinion : opinions) {
            // Polls that are not shown are ignored here; nothing is appended.
            int position = mAdapter.mOpinions.indexOf(opinion);
            if (position >= 0) {
                mAdapter.mOpinions.set(position, opinion);
                mAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Reads one poll again from the database.
     */
    public void updateOpinion(String topic) {
        // A topic with no stored poll returns null and changes nothing.
        BaseOpinion opinion = DbManager.getInstance().getOpinionWithTopic(topic);
        if (opinion != null) {
            List<BaseOpinion> opinions = new ArrayList<>();
            opinions.add(opinion);
            updateOpinions(opinions);
        }
    }

    public void handleOpinionResults(List<OpinionResult> opinionResults) {
        for (OpinionResult result : opinionResults) {
            // Results for topics not in the list are skipped inside updateVote.
            updateVote(result.getTopic(), result.getPollOptions());
        }
    }

    /**
     * Shows new counts of one poll and stores them.
     */
    public void updateVote(String topic, List<PollOption> pollOptions) {
        int position = indexOf(topic);
        // A null option list is ignored, and the shown counts stay.
        if (position >= 0 && pollOptions != null) {
            mAdapter.mOpinions.get(position).setPollOptions(pollOptions);
            // The new counts are stored, so a later reload from the database shows them.
            DbManager.getInstance().insertPollOptions(topic, pollOptions);
            mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * The server took the vote the user tapped: it is stored now.
     */
    public void setVoted(String topic) {
        int position = indexOf(topic);
        if (position >= 0) {
            BaseOpinion opinion = mAdapter.mOpinions.get(position);
            // The vote stored is the one already set on the in-memory poll by vote or
            // setAlreadyVoted; a list goes to insertVotes, a single id to insertVote.
            if (opinion instanceof MultipleChoiceOpinion) {
                DbManager.getInstance().insertVotes(topic, ((MultipleChoiceOpinion) opinion).getVote());
            } else if (opinion instanceof Opinion) {
                DbManager.getInstance().insertVote(topic, ((Opinion) opinion).getVote());
            }
            // Redrawn so the row shows its vote state.
            mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * The server refused a vote because the user voted before: that earlier vote is shown and
     * stored.
     */
    public void setAlreadyVoted(String topic, int pollOptionId) {
        int position = indexOf(topic);
        // Only a single-choice poll takes a single id; other types leave the list unchanged.
        if (position >= 0 && mAdapter.mOpinions.get(position) instanceof Opinion) {
            ((Opinion) mAdapter.mOpinions.get(position)).setVote(pollOptionId);
            setVoted(topic);
        }
    }

    public void setAlreadyVoted(String topic, ArrayList<Integer> pollOptionIds) {
        int position = indexOf(topic);
        // Only a multiple-choice poll takes the id list.
        if (position >= 0 && mAdapter.mOpinions.get(position) instanceof MultipleChoiceOpinion) {
            ((MultipleChoiceOpinion) mAdapter.mOpinions.get(position)).setVote(pollOptionIds);
            setVoted(topic);
        }
    }

    public void remove(String topic) {
        int position = indexOf(topic);
        if (position >= 0) {
            mAdapter.mOpinions.remove(position);
            mAdapter.notifyItemRemoved(position);
            // Removing the last row shows the empty view.
            checkEmpty();
        }
    }

    public void updateDownloadProgress(String topic, int progress) {
        int position = indexOf(topic);
        if (position >= 0) {
            // Only the in-memory poll changes; the progress is not stored.
            mAdapter.mOpinions.get(position).setDownloadProgress(progress);
            mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * A linear search by topic string that returns the first match, or -1 with no adapter, a null
     * topic or no match; -1 makes each caller do nothing.
     */
    private int indexOf(String topic) {
        if (mAdapter != null && topic != null) {
            for (int i = 0; i < mAdapter.mOpinions.size(); i++) {
                if (topic.equals(mAdapter.mOpinions.get(i).getTopic())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void checkEmpty() {
        mEmptyView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A multiple-choice poll counts as voted for an option when its vote list holds the id, a
     * single-choice poll when its id equals it, and any other type never.
     */
    private static boolean isVoted(BaseOpinion opinion, int optionId) {
        if (opinion instanceof MultipleChoiceOpinion) {
            List<Integer> vote = ((MultipleChoiceOpinion) opinion).getVote();
            return vote != null && vote.contains(optionId);
        }
        return opinion instanceof Opinion && ((Opinion) opinion).getVote() == optionId;
    }

    private static boolean hasVoted(BaseOpinion opinion) {
        if (opinion instanceof MultipleChoiceOpinion) {
            List<Integer> vote = ((MultipleChoiceOpinion) opinion).getVote();
            return vote != null && !vote.isEmpty();
        }
        // A negative single vote means not voted yet, as does a null or empty list.
        return opinion instanceof Opinion && ((Opinion) opinion).getVote() >= 0;
    }

    /**
     * Shows the tapped option as chosen at once and sends it; setVoted stores it when the server
     * took it. Offline nothing is sent (sendVote reports NO_CONNECTION) and the options stay open.
     */
    private void vote(BaseOpinion opinion, PollOption option) {
        // Offline, the poll object is left untouched, so the row keeps its clickable options.
        if (!ConnectionDetector.isConnected()) {
            OpinionsManager.sendVote(null, opinion.getTopic(), option.getId());
            return;
        }
        if (opinion instanceof MultipleChoiceOpinion) {
            // A tap in the list sends exactly one option, even for a multiple-choice poll.
            ArrayList<Integer> vote = new ArrayList<>();
            vote.add(option.getId());
            ((MultipleChoiceOpinion) opinion).setVote(vote);
            OpinionsManager.sendVote(null, opinion.getTopic(), vote);
        } else if (opinion instanceof Opinion) {
            ((Opinion) opinion).setVote(option.getId());
            OpinionsManager.sendVote(null, opinion.getTopic(), option.getId());
        }
        // The row redraws as voted before any server answer.
        mAdapter.notifyItemChanged(mAdapter.mOpinions.indexOf(opinion));
    }

    private void openBoard(BaseOpinion opinion) {
        Intent intent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
        intent.putExtra("topic", opinion.getTopic());
        // startActivityForResult is called on the host activity, so its onActivityResult gets the
        // result, not this fragment's.
        getActivity().startActivityForResult(intent, 4322);
    }

    private class OpinionsAdapter extends RecyclerView.Adapter<OpinionViewHolder> {
        private final List<BaseOpinion> mOpinions = new ArrayList<>();

        long getOldestTimestamp() {
            // The list is newest first, so the last row's publish time is the oldest shown and
            // serves as the bound for the server's next older page.
            return mOpinions.isEmpty() ? NEWEST : mOpinions.get(mOpinions.size() - 1).getPublishTimestamp();
        }

        @Override
        public OpinionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OpinionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_opinion, parent, false));
        }

        @Override
        public void onBindViewHolder(OpinionViewHolder holder, int position) {
            BaseOpinion opinion = mOpinions.get(position);
            holder.mTitleTv.setText(opinion.getTitle());
            holder.mCreatorTv.setText(opinion.getCreatorName());
            holder.mTextTv.setText(opinion.getText());
            int progress = opinion.getDownloadProgress();
            // The progress line shows only while the value is above 0 and below 100.
            holder.mProgressTv.setVisibility(progress > 0 && progress < 100 ? View.VISIBLE : View.GONE);
            holder.mProgressTv.setText(getString(R.string.download_progress, progress));
            holder.mCommentsTv.setText(getString(R.string.comments_count, opinion.getCommentsCount()));
            // Both the comment count and the whole card open the poll's board.
            holder.mCommentsTv.setOnClickListener(v -> openBoard(opinion));
            holder.itemView.setOnClickListener(v -> openBoard(opinion));

            // Before a vote the options are buttons; after it they show their counts.
            boolean voted = hasVoted(opinion);
            // Rows are rebuilt on every bind because holders are reused; without clearing, the
            // options of an earlier poll would remain.
            holder.mOptionsLayout.removeAllViews();
            // A poll without options shows no rows.
            List<PollOption> options = opinion.getPollOptions() != null ? opinion.getPollOptions() : new ArrayList<>();
            for (PollOption option : options) {
                TextView optionTv = (TextView) LayoutInflater.from(holder.itemView.getContext())
                        .inflate(R.layout.item_opinion_option, holder.mOptionsLayout, false);
                if (voted) {
                    // The user's chosen options use a different string from the others; both
                    // strings get the option text and its vote count.
                    optionTv.setText(getString(isVoted(opinion, option.getId()) ? R.string.poll_option_chosen
                            : R.string.poll_option_votes, option.getText(), option.getVotes()));
                } else {
                    optionTv.setText(option.getText());
                    // Click listeners exist only before a vote, so voted rows ignore taps.
                    optionTv.setOnClickListener(v -> vote(opinion, option));
                }
                holder.mOptionsLayout.addView(optionTv);
            }
        }

        @Override
        public int getItemCount() {
            return mOpinions.size();
        }
    }

    /**
     * Holds the card's views, looked up once per holder.
     */
    private static class OpinionViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitleTv;
        final TextView mCreatorTv;
        final TextView mTextTv;
        final LinearLayout mOptionsLayout;
        final TextView mProgressTv;
        final TextView mCommentsTv;

        OpinionViewHolder(View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.opinion_title_tv);
            mCreatorTv = itemView.findViewById(R.id.opinion_creator_tv);
            mTextTv = itemView.findViewById(R.id.opinion_text_tv);
            mOptionsLayout = itemView.findViewById(R.id.opinion_options_layout);
            mProgressTv = itemView.findViewById(R.id.opinion_progress_tv);
            mCommentsTv = itemView.findViewById(R.id.opinion_comments_tv);
        }
    }
}
