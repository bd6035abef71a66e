/*
 * Builds a star bar with as many stars as the poll has options. Before a vote, a star count set by
 * the user picks the option at that position. After the vote, the bar turns read-only and shows
 * the vote-weighted average beside the user's own star count.
 */
package team.uplink.app.ui.controller.fragments.opinion;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.objects.PollOption;

/**
 * Vote page of a rating poll: one star per option, the n-th star votes for the n-th option.
 * After the vote the bar shows the average rating and the user's own rating is named.
 */
public class OpinionDetailsRatingOpinionFragment extends BaseOpinionDetailsFragment {

    public static OpinionDetailsRatingOpinionFragment newInstance(int vote) {
        return withVote(new OpinionDetailsRatingOpinionFragment(), vote);
    }

    @Override
    int getLayoutId() {
        return R.layout.fragment_opinion_details_rating;
    }

    @Override
    void showOpinion(View view) {
        ((TextView) view.findViewById(R.id.opinion_details_title_tv)).setText(mOpinion.getTitle());
        TextView resultTv = view.findViewById(R.id.opinion_details_votes_tv);
        RatingBar ratingBar = view.findViewById(R.id.opinion_details_rating_bar);
        List<PollOption> options = mOpinion.getPollOptions();

        // Cleared first so the setup calls below cannot reach a listener set by an earlier call; a
        // new one is set only while not voted.
        ratingBar.setOnRatingBarChangeListener(null);
        ratingBar.setNumStars(options.size());
        ratingBar.setMax(options.size());
        ratingBar.setStepSize(1f);

        if (mVote >= 0) {
            int total = getTotalVotes();
            float sum = 0;
            for (int i = 0; i < options.size(); i++) {
                // Option i counts as i + 1 stars. With votes 2, 0 and 4 on three options the sum
                // is 2 + 0 + 12 = 14, and a total of 6 gives an average of about 2.33.
                sum += (i + 1) * options.get(i).getVotes();
            }
            // A zero total shows 0 instead of dividing by zero.
            float average = total == 0 ? 0 : sum / total;
            ratingBar.setIsIndicator(true);
            ratingBar.setStepSize(0.1f);
            ratingBar.setRating(average);
            // own stays 0 when mVote matches no option id.
            int own = 0;
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).getId() == mVote) own = i + 1;
            }
            resultTv.setText(getString(R.string.opinion_rating_result, average, total, own));
        } else {
            ratingBar.setIsIndicator(false);
            ratingBar.setRating(0);
            resultTv.setText(getResources().getQuantityString(R.plurals.opinion_votes_count, getTotalVotes(), getTotalVotes()));
            ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
                // Rounding turns the bar value into a star count. Only user changes from 1 up to
                // the option count vote, so three stars pick the third option.
                int stars = Math.round(rating);
                if (fromUser && stars >= 1 && stars <= options.size()) {
                    vote(options.get(stars - 1).getId());
                }
            });
        }
    }
}
