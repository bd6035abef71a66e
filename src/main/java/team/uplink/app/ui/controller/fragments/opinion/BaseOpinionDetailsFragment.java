package team.uplink.app.ui.controller.fragments.opinion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;

/**
 * Base of the vote pages of an opinion board. The poll is the one BoardMessagingActivity holds;
 * the page is drawn again whenever the activity reports new counts, an eavesdropped change or a
 * vote the server already knew. Holds the single-choice vote (an option id, -1 for none): a click
 * stores and sends it at once, and the results are shown from then on.
 */
public abstract class BaseOpinionDetailsFragment extends Fragment {
    protected BaseOpinion mOpinion;
    protected int mVote = -1;

    static <T extends BaseOpinionDetailsFragment> T withVote(T fragment, int vote) {
        Bundle args = new Bundle();
        args.putInt("vote", vote);
        fragment.setArguments(args);
        return fragment;
    }

    abstract int getLayoutId();

    /**
     * Draws the poll into the page's view; called only with a view and a poll.
     */
    abstract void showOpinion(View view);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null) {
            mVote = state.getInt("vote", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateOpinion();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("vote", mVote);
    }

    /**
     * New counts of the poll's options.
     */
    public void onVoteReceived(List<PollOption> pollOptions) {
        if (mOpinion != null) {
            mOpinion.setPollOptions(pollOptions);
        }
        refresh();
    }

    /**
     * Reads the poll again from the activity, which replaced it.
     */
    public void updateOpinion() {
        if (getActivity() instanceof BoardMessagingActivity) {
            mOpinion = ((BoardMessagingActivity) getActivity()).getOpinion();
        }
        refresh();
    }

    /**
     * The server already had a vote of the user on the poll: that one is shown.
     */
    public void setAlreadyVoted(String topic, int pollChoiceIndex) {
        mVote = pollChoiceIndex;
        refresh();
    }

    void refresh() {
        if (getView() != null && mOpinion != null) {
            showOpinion(getView());
        }
    }

    /**
     * The user picks an option. Only a first vote is stored and sent; offline sendVote reports
     * NO_CONNECTION and the poll stays open to vote.
     */
    void vote(int optionId) {
        if (mVote < 0 && mOpinion != null) {
            OpinionsManager.sendVote(null, mOpinion.getTopic(), optionId);
            if (ConnectionDetector.isConnected()) {
                mVote = optionId;
                DbManager.getInstance().insertVote(mOpinion.getTopic(), optionId);
            }
            refresh();
        }
    }

    int getTotalVotes() {
        int total = 0;
        for (PollOption option : mOpinion.getPollOptions()) {
            total += option.getVotes();
        }
        return total;
    }

    int getPercent(PollOption option) {
        int total = getTotalVotes();
        return total == 0 ? 0 : Math.round(option.getVotes() * 100f / total);
    }

    /**
     * Fills the container with one row per option: its text, and once showResults is set the
     * share of the votes. The options in chosen have their text in the accent colour (and their
     * box ticked); check boxes are shown only with withCheckBox. Until the results are shown a
     * tap on a row goes to listener, with the row's PollOption as the view's tag.
     */
    void showOptionRows(LinearLayout container, boolean showResults, boolean withCheckBox,
                        List<Integer> chosen, View.OnClickListener listener) {
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (PollOption option : mOpinion.getPollOptions()) {
            View row = inflater.inflate(R.layout.opinion_details_option_item, container, false);
            TextView textTv = row.findViewById(R.id.opinion_option_text_tv);
            ProgressBar resultPb = row.findViewById(R.id.opinion_option_pb);
            TextView resultTv = row.findViewById(R.id.opinion_option_result_tv);
            CheckBox checkBox = row.findViewById(R.id.opinion_option_cb);

            textTv.setText(option.getText());
            boolean isChosen = chosen != null && chosen.contains(option.getId());
            textTv.setTextColor(ContextCompat.getColor(container.getContext(), isChosen ? R.color.accent : R.color.black));

            resultPb.setVisibility(showResults ? View.VISIBLE : View.GONE);
            resultTv.setVisibility(showResults ? View.VISIBLE : View.GONE);
            if (showResults) {
                resultPb.setProgress(getPercent(option));
                resultTv.setText(getString(R.string.opinion_option_result, getPercent(option), option.getVotes()));
            }

            checkBox.setVisibility(withCheckBox ? View.VISIBLE : View.GONE);
            checkBox.setChecked(isChosen);
            checkBox.setEnabled(!showResults);

            row.setTag(option);
            if (listener != null && !showResults) {
                row.setOnClickListener(listener);
            }
            container.addView(row);
        }
    }
}
