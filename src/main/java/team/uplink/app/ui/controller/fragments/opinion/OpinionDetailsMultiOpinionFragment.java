/*
 * Shows a single-choice poll: its title, the total vote count and one row per option. A click on a
 * row passes that option's id to vote, so no send button is needed.
 */
package team.uplink.app.ui.controller.fragments.opinion;

import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import team.uplink.app.R;
import team.uplink.app.model.objects.PollOption;

/**
 * Vote page of a poll with several options of which the user picks one.
 */
public class OpinionDetailsMultiOpinionFragment extends BaseOpinionDetailsFragment {

    public static OpinionDetailsMultiOpinionFragment newInstance(int vote) {
        return withVote(new OpinionDetailsMultiOpinionFragment(), vote);
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_opinion_details_options;
    }

    @Override
    void showOpinion(View view) {
        ((TextView) view.findViewById(R.id.opinion_details_title_tv)).setText(mOpinion.getTitle());
        ((TextView) view.findViewById(R.id.opinion_details_votes_tv)).setText(getResources()
                .getQuantityString(R.plurals.opinion_votes_count, getTotalVotes(), getTotalVotes()));
        // Hidden because a row click votes at once; nothing is collected for a later send.
        view.findViewById(R.id.opinion_details_send_btn).setVisibility(View.GONE);

        // mVote >= 0 marks the page as voted, and the chosen id goes in as a one-element list;
        // false sits where the multiple-choice page passes true.
        showOptionRows(view.findViewById(R.id.opinion_details_options_ll), mVote >= 0, false,
                Collections.singletonList(mVote), v -> vote(((PollOption) v.getTag()).getId()));
    }
}
