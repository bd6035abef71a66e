package team.uplink.app.ui.controller.fragments.opinion;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.PollOption;

/**
 * Vote page of a poll where the user ticks any number of options and sends them together. The
 * sent ticks are stored at once, so the poll list finds them when the board is left before the
 * answer; the page shows them as the vote once the server has taken them (setVoted), or shows
 * the ones it already had (setAlreadyVoted).
 */
public class OpinionDetailsMultipleChoiceOpinionFragment extends BaseOpinionDetailsFragment {
    private ArrayList<Integer> mVotes = new ArrayList<>();
    private final ArrayList<Integer> mChecked = new ArrayList<>();

    public static OpinionDetailsMultipleChoiceOpinionFragment newInstance(ArrayList<Integer> votes) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("votes", votes != null ? votes : new ArrayList<>());
        OpinionDetailsMultipleChoiceOpinionFragment fragment = new OpinionDetailsMultipleChoiceOpinionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null && state.getIntegerArrayList("votes") != null) {
            mVotes = state.getIntegerArrayList("votes");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("votes", mVotes);
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_opinion_details_options;
    }

    @Override
    void showOpinion(View view) {
        boolean voted = !mVotes.isEmpty();
        ((TextView) view.findViewById(R.id.opinion_details_title_tv)).setText(mOpinion.getTitle());
        ((TextView) view.findViewById(R.id.opinion_details_votes_tv)).setText(getResources()
                .getQuantityString(R.plurals.opinion_votes_count, getTotalVotes(), getTotalVotes()));

        showOptionRows(view.findViewById(R.id.opinion_details_options_ll), voted, true,
                voted ? mVotes : mChecked, v -> {
                    Integer id = ((PollOption) v.getTag()).getId();
                    CheckBox checkBox = v.findViewById(R.id.opinion_option_cb);
                    if (mChecked.remove(id)) {
                        checkBox.setChecked(false);
                    } else {
                        mChecked.add(id);
                        checkBox.setChecked(true);
                    }
                });

        View sendBtn = view.findViewById(R.id.opinion_details_send_btn);
        sendBtn.setVisibility(voted ? View.GONE : View.VISIBLE);
        sendBtn.setOnClickListener(v -> {
            if (!mChecked.isEmpty()) {
                OpinionsManager.sendVote(null, mOpinion.getTopic(), new ArrayList<>(mChecked));
                if (ConnectionDetector.isConnected()) {
                    v.setVisibility(View.GONE);
                    DbManager.getInstance().insertVotes(mOpinion.getTopic(), mChecked);
                }
            }
        });
    }

    /**
     * The server took the vote that was sent: the ticked options are the vote now.
     */
    public void setVoted() {
        if (mVotes.isEmpty() && !mChecked.isEmpty() && mOpinion != null) {
            mVotes = new ArrayList<>(mChecked);
            DbManager.getInstance().insertVotes(mOpinion.getTopic(), mVotes);
        }
        refresh();
    }

    public void setAlreadyVoted(ArrayList<Integer> indices) {
        if (indices != null) {
            mVotes = indices;
        }
        refresh();
    }
}
