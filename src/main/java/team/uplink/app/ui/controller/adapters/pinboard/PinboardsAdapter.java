/*
 * Shows pinboards in a RecyclerView, one row per pinboard with its title and a comma-separated
 * line of its tag names. The tapped pinboard is passed to the OnPinboardClickListener from
 * PinboardsActivity. The adapter keeps its own list, filled by update.
 */
package team.uplink.app.ui.controller.adapters.pinboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.ui.controller.activities.pinboard.PinboardsActivity;

/**
 * The user's pinboards, each with its title and the names of its tags; a click opens it.
 */
public class PinboardsAdapter extends RecyclerView.Adapter<PinboardsAdapter.PinboardViewHolder> {

    /**
     * update copies into this list, so changes to the caller's list do not reach the rows until
     * the next update.
     */
    private final List<Pinboard> mPinboards = new ArrayList<>();
    private final PinboardsActivity.OnPinboardClickListener mOnPinboardClickListener;

    public PinboardsAdapter(PinboardsActivity.OnPinboardClickListener onPinboardClickListener) {
        mOnPinboardClickListener = onPinboardClickListener;
    }

    @NonNull
    @Override
    public PinboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PinboardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pinboard_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PinboardViewHolder holder, int position) {
        final Pinboard pinboard = mPinboards.get(position);
        holder.mTitleTv.setText(pinboard.getTitle());
        // ", " is added only between names: tags A, B and C give "A, B, C", while no tags or a
        // null list give an empty line.
        StringBuilder tags = new StringBuilder();
        if (pinboard.getTags() != null) {
            for (Tag tag : pinboard.getTags()) {
                if (tags.length() > 0) {
                    tags.append(", ");
                }
                tags.append(tag.getName());
            }
        }
        holder.mTagsTv.setText(tags.toString());
        // The lambda captures the pinboard itself, so a click reports the bound pinboard rather
        // than a position.
        holder.itemView.setOnClickListener(v -> mOnPinboardClickListener.onClick(pinboard));
    }

    @Override
    public int getItemCount() {
        return mPinboards.size();
    }

    /**
     * Shows the given pinboards instead of the current ones (null: none).
     */
    public void update(List<Pinboard> pinboards) {
        mPinboards.clear();
        if (pinboards != null) {
            mPinboards.addAll(pinboards);
        }
        notifyDataSetChanged();
    }

    static class PinboardViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTv;
        TextView mTagsTv;

        PinboardViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitleTv = itemView.findViewById(R.id.pinboard_item_title_tv);
            mTagsTv = itemView.findViewById(R.id.pinboard_item_tags_tv);
        }
    }
}
