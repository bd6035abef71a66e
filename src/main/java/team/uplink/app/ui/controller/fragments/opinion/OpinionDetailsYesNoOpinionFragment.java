/*
 * Fills two fixed buttons from the first two poll options. Before a vote, each button votes for
 * its option. After it, each button shows its option text with getPercent and is disabled, and the
 * chosen one is tinted by matching its id.
 */
package team.uplink.app.ui.controller.fragments.opinion;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.objects.PollOption;

/**
 * Vote page of a yes/no poll: one button per option (yes first, then no). After the vote the
 * buttons show each option's share and the chosen one is in the accent colour.
 */
public class OpinionDetailsYesNoOpinionFragment extends BaseOpinionDetailsFragment {

    public static OpinionDetailsYesNoOpinionFragment newInstance(int vote) {
        return withVote(new OpinionDetailsYesNoOpinionFragment(), vote);
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_opinion_details_yes_no;
    }

    @Override
    void showOpinion(View view) {
        ((TextView) view.findViewById(R.id.opinion_details_title_tv)).setText(mOpinion.getTitle());
        ((TextView) view.findViewById(R.id.opinion_details_votes_tv)).setText(getResources()
                .getQuantityString(R.plurals.opinion_votes_count, getTotalVotes(), getTotalVotes()));

        List<PollOption> options = mOpinion.getPollOptions();
        Button[] buttons = {view.findViewById(R.id.opinion_details_yes_btn), view.findViewById(R.id.opinion_details_no_btn)};
        for (int i = 0; i < buttons.length; i++) {
            Button button = buttons[i];
            // With fewer than two options the spare button is hidden; options past the second
            // never get a button.
            if (i >= options.size()) {
                button.setVisibility(View.GONE);
                continue;
            }
            PollOption option = options.get(i);
            button.setVisibility(View.VISIBLE);
            // mVote >= 0 means voted; a negative value leaves the buttons live.
            if (mVote >= 0) {
                button.setText(getString(R.string.opinion_yes_no_result, option.getText(), getPercent(option)));
                button.setEnabled(false);
                // The colour is picked by comparing option ids with mVote, not by position.
                button.setTextColor(ContextCompat.getColor(view.getContext(), option.getId() == mVote ? R.color.accent : R.color.grey_dark));
            } else {
                button.setText(option.getText());
                button.setEnabled(true);
                // option is a fresh local on each loop turn, so each listener votes for its own
                // button's option.
                button.setOnClickListener(v -> vote(option.getId()));
            }
        }
    }
}
