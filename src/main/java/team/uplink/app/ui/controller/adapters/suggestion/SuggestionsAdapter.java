/*
 * Feeds a RecyclerView with suggestion rows, each showing title, text, a relative date and a state
 * label. Each row carries its position as tag, so the one shared click listener can look the item
 * up through getSuggestion. The adapter keeps its own list: the constructor fills it by copying,
 * and update replaces it whole, sorts it by the suggestions' natural order and redraws every row.
 */
package team.uplink.app.ui.controller.adapters.suggestion;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.objects.Suggestion;

/**
 * The user's suggestions, newest first, with their state. A row's tag is its position (Integer),
 * which the click listener hands to getSuggestion.
 */
public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.SuggestionViewHolder> {

    private final List<Suggestion> mSuggestions;
    private View.OnClickListener mOnClickListener;

    public SuggestionsAdapter(List<Suggestion> suggestions, View.OnClickListener onClickListener) {
        // The list is copied, so later changes to the caller's list do not reach the adapter; a
        // null list throws here, while update accepts null.
        mSuggestions = new ArrayList<>(suggestions);
        mOnClickListener = onClickListener;
    }

    @NonNull
    @Override
    public SuggestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SuggestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SuggestionViewHolder holder, int position) {
        Suggestion suggestion = mSuggestions.get(position);
        holder.mTitleTv.setText(suggestion.getTitle());
        holder.mTextTv.setText(suggestion.getText());
        // A timestamp of zero or below means no date, so the text is cleared rather than left with
        // a recycled row's old value.
        holder.mDateTv.setText(suggestion.getTimestamp() > 0 ? DateHelper.getRelativeDateString(suggestion.getTimestamp()) : "");
        // Every branch sets the state text, the null case included, so a reused row never keeps
        // the previous suggestion's label; any state other than ACCEPTED or DECLINED reads as in
        // progress.
        if (suggestion.getState() != null) {
            switch (suggestion.getState()) {
                case ACCEPTED:
                    holder.mStateTv.setText(R.string.accepted);
                    break;
                case DECLINED:
                    holder.mStateTv.setText(R.string.declined);
                    break;
                default:
                    holder.mStateTv.setText(R.string.in_progress);
                    break;
            }
        } else {
            holder.mStateTv.setText("");
        }
        // The tag is the position at bind time; update redraws all rows, so tags match the new
        // list.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(mOnClickListener);
    }

    @Override
    public int getItemCount() {
        return mSuggestions.size();
    }

    public Suggestion getSuggestion(int position) {
        return mSuggestions.get(position);
    }

    /**
     * Shows the given suggestions, newest first (null: none).
     */
    public void update(List<Suggestion> suggestions) {
        mSuggestions.clear();
        if (suggestions != null) {
            mSuggestions.addAll(suggestions);
            // Sorting happens only here, by Suggestion's own compareTo; the constructor keeps the
            // caller's order.
            Collections.sort(mSuggestions);
        }
        notifyDataSetChanged();
    }

    /**
     * Drops the click listener, so the adapter no longer holds the screen.
     */
    public void removeOnClickListener() {
        // Rows bound after this get a null listener and ignore taps; rows already bound keep the
        // old listener until they are rebound.
        mOnClickListener = null;
    }

    static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTv;
        TextView mTextTv;
        TextView mDateTv;
        TextView mStateTv;

        SuggestionViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.suggestion_item_title_tv);
            mTextTv = itemView.findViewById(R.id.suggestion_item_text_tv);
            mDateTv = itemView.findViewById(R.id.suggestion_item_date_tv);
            mStateTv = itemView.findViewById(R.id.suggestion_item_state_tv);
        }
    }
}
