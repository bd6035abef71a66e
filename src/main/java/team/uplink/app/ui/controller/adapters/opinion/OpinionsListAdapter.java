/*
 * Binds opinion polls to RecyclerView rows and keeps its own copy of them, which updateOpinions
 * and clear replace. Each row shows the creator's picture, a relative publish time, the title,
 * optional text and media, the vote total summed over the poll options, and the comment count. Row
 * taps go to the BaseOpinionsClickedListener with the poll. Only video media is clickable, and it
 * passes the poll's topic as the image's tag to the video listener. Pictures load through Glide
 * with the application context.
 */
package team.uplink.app.ui.controller.adapters.opinion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.listeners.BaseOpinionsClickedListener;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.util.MediaUtils;

/**
 * List of opinion polls: creator, time, title, text, media, votes and comments of each. A tap on
 * an item goes to the BaseOpinionsClickedListener; a tap on a video goes to the video listener,
 * with the poll's topic as the view's tag.
 */
public class OpinionsListAdapter extends RecyclerView.Adapter<OpinionsListAdapter.OpinionViewHolder> {
    /**
     * Used only to read the plural string for the vote count.
     */
    private final Context mContext;
    private final List<BaseOpinion> mOpinions = new ArrayList<>();
    private final BaseOpinionsClickedListener mListener;
    private final View.OnClickListener mOnVideoClickedListener;

    public OpinionsListAdapter(Context context, BaseOpinionsClickedListener listener, View.OnClickListener onVideoClickedListener) {
        mContext = context;
        mListener = listener;
        mOnVideoClickedListener = onVideoClickedListener;
    }

    static class OpinionViewHolder extends RecyclerView.ViewHolder {
        final ImageView mCreatorIv;
        final TextView mCreatorTv;
        final TextView mTimeTv;
        final TextView mTitleTv;
        final TextView mTextTv;
        final ImageView mMediaIv;
        final View mVideoIconView;
        final TextView mVotesTv;
        final TextView mCommentsTv;

        OpinionViewHolder(View itemView) {
            super(itemView);
            mCreatorIv = itemView.findViewById(R.id.opinion_item_source_iv);
            mCreatorTv = itemView.findViewById(R.id.opinion_item_source_tv);
            mTimeTv = itemView.findViewById(R.id.opinion_item_time_tv);
            mTitleTv = itemView.findViewById(R.id.opinion_item_title_tv);
            mTextTv = itemView.findViewById(R.id.opinion_item_text_tv);
            mMediaIv = itemView.findViewById(R.id.opinion_item_image_iv);
            mVideoIconView = itemView.findViewById(R.id.opinion_item_video_icon);
            mVotesTv = itemView.findViewById(R.id.opinion_item_votes_tv);
            mCommentsTv = itemView.findViewById(R.id.opinion_item_comments_tv);
        }
    }

    @NonNull
    @Override
    public OpinionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OpinionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OpinionViewHolder holder, int position) {
        BaseOpinion opinion = mOpinions.get(position);

        holder.mCreatorTv.setText(opinion.getCreatorName());
        // The publish timestamp is multiplied by 1000 * 1000 before DateHelper formats it, so 5
        // becomes 5000000.
        holder.mTimeTv.setText(DateHelper.getRelativeDateWithTodayTimeString(opinion.getPublishTimestamp() * 1000 * 1000));
        holder.mTitleTv.setText(opinion.getTitle());
        // The text view is hidden when the text is null or empty, so no blank gap remains.
        if (opinion.getText() != null && opinion.getText().length() > 0) {
            holder.mTextTv.setVisibility(View.VISIBLE);
            holder.mTextTv.setText(opinion.getText());
        } else {
            holder.mTextTv.setVisibility(View.GONE);
        }
        GlideApp.with(MyApplication.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(opinion.getCreator()))
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .into(holder.mCreatorIv);

        // Videos show their preview and open the player; images open the poll like the item.
        holder.mVideoIconView.setVisibility(View.GONE);
        // Reset first, because a recycled holder may still carry the video listener of an earlier
        // poll.
        holder.mMediaIv.setOnClickListener(null);
        // setOnClickListener makes a view clickable, so clickable is switched off after the
        // listener is removed. With it off, a tap on an image reaches the row's listener.
        holder.mMediaIv.setClickable(false);
        if (opinion.getMedia() != null && opinion.getMedia().getSrc() != null) {
            holder.mMediaIv.setVisibility(View.VISIBLE);
            String src = opinion.getMedia().getSrc();
            // Only videos get the preview suffix, the icon, the tag and the listener. For example,
            // source m1 loads m1-preview.jpeg.
            if (opinion.getMedia().getType() == MediaType.VIDEO) {
                src += "-preview.jpeg";
                holder.mVideoIconView.setVisibility(View.VISIBLE);
                // The video listener reads the poll topic from this tag.
                holder.mMediaIv.setTag(opinion.getTopic());
                holder.mMediaIv.setOnClickListener(mOnVideoClickedListener);
            }
            GlideApp.with(MyApplication.getContext())
                    .load(MediaUtils.getOpinionMediaGlideUrl(src, opinion.getTopic()))
                    .error(R.drawable.uplink_image_placeholder)
                    .placeholder(R.drawable.uplink_image_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(holder.mMediaIv);
        } else {
            holder.mMediaIv.setVisibility(View.GONE);
        }

        // Sum over all options. A null list or no options gives 0, which still selects a plural
        // form.
        int votes = 0;
        if (opinion.getPollOptions() != null) {
            for (PollOption option : opinion.getPollOptions()) {
                votes += option.getVotes();
            }
        }
        // votes is passed twice: once to choose the plural form and once as the format argument.
        holder.mVotesTv.setText(mContext.getResources().getQuantityString(R.plurals.opinion_votes_count, votes, votes));
        holder.mCommentsTv.setText(String.valueOf(opinion.getCommentsCount()));

        holder.itemView.setOnClickListener(v -> {
            // With a null listener, taps do nothing.
            if (mListener != null) {
                mListener.onClickedOnOpinion(opinion);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mOpinions.size();
    }

    /**
     * Replaces the shown polls with the given ones.
     */
    public void updateOpinions(List<BaseOpinion> opinions) {
        // A null list just empties the adapter.
        mOpinions.clear();
        if (opinions != null) {
            mOpinions.addAll(opinions);
        }
        notifyDataSetChanged();
    }

    /**
     * Same effect as updateOpinions(null).
     */
    public void clear() {
        mOpinions.clear();
        notifyDataSetChanged();
    }
}
