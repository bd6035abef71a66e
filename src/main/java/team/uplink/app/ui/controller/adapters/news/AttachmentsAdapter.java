/*
 * Shows a news item's attachments in a RecyclerView and, through the static showAttachment, opens
 * a stored attachment in a fitting screen. Rows load their pictures from the server by topic and
 * source, and hand clicks and long clicks, together with the attachment, to the caller's
 * AttachmentListener. showAttachment does nothing unless the file is in local storage. It then
 * picks the attachments pager or the video player by the type read from the source, the in-app PDF
 * viewer when that setting is on, and otherwise an outside viewer through a FileProvider URI.
 */
package team.uplink.app.ui.controller.adapters.news;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.GsonBuilder;

import java.io.File;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.DataUtils;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.UiSettings;
import team.uplink.app.ui.controller.activities.misc.AttachmentsActivity;
import team.uplink.app.ui.controller.activities.misc.PdfActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.objects.listener.AttachmentListener;

/**
 * Grid of a news item's attachments. Images show themselves, videos their preview with a play
 * icon, files their name. Clicks and long clicks go to the AttachmentListener.
 */
public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.AttachmentViewHolder> {
    private final String mTopic;
    /**
     * Held by reference, not copied.
     */
    private final List<BaseMedia> mAttachments;
    private final AttachmentListener mListener;

    public AttachmentsAdapter(String topic, List<BaseMedia> attachments, AttachmentListener listener) {
        mTopic = topic;
        mAttachments = attachments;
        mListener = listener;
    }

    static class AttachmentViewHolder extends RecyclerView.ViewHolder {
        final ImageView mImageIv;
        final View mVideoIcon;
        final TextView mNameTv;

        AttachmentViewHolder(View itemView) {
            super(itemView);
            mImageIv = itemView.findViewById(R.id.attachment_item_iv);
            mVideoIcon = itemView.findViewById(R.id.attachment_item_video_icon);
            mNameTv = itemView.findViewById(R.id.attachment_item_name_tv);
        }
    }

    @NonNull
    @Override
    public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AttachmentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
        BaseMedia attachment = mAttachments.get(position);

        // Every view is reset, because a recycled holder keeps the state of its last item.
        holder.mVideoIcon.setVisibility(View.GONE);
        holder.mNameTv.setVisibility(View.GONE);
        switch (attachment.getType()) {
            case FILE:
                // Clears any pending Glide load, so that a late image from an earlier binding
                // cannot replace the file icon.
                GlideApp.with(MyApplication.getContext()).clear(holder.mImageIv);
                holder.mImageIv.setImageResource(R.drawable.ic_file);
                holder.mNameTv.setVisibility(View.VISIBLE);
                // The name falls back to the source when geName is null or empty, since
                // TextUtils.isEmpty covers both.
                holder.mNameTv.setText(TextUtils.isEmpty(attachment.geName()) ? attachment.getSrc() : attachment.geName());
                break;
            case VIDEO:
                holder.mVideoIcon.setVisibility(View.VISIBLE);
                // The row shows the server preview named after the source with -preview.jpeg
                // appended, for example v1-preview.jpeg.
                loadImage(holder.mImageIv, attachment.getSrc() + "-preview.jpeg");
                break;
            default:
                loadImage(holder.mImageIv, attachment.getSrc());
                break;
        }

        // The listeners capture this attachment, not the position, so a click reports the item
        // bound to this holder.
        holder.itemView.setOnClickListener(v -> mListener.onAttachmentClicked(attachment));
        // The listener's return value decides whether the long click is consumed.
        holder.itemView.setOnLongClickListener(v -> mListener.onAttachmentLongClicked(attachment));
    }

    private void loadImage(ImageView imageView, String src) {
        // Loads with the application context, so the request is not tied to an activity's
        // lifecycle.
        GlideApp.with(MyApplication.getContext())
                .load(MediaUtils.getNewsMediaGlideUrl(src, mTopic))
                .error(R.drawable.uplink_image_placeholder)
                .placeholder(R.drawable.uplink_image_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(imageView);
    }

    @Override
    public int getItemCount() {
        return mAttachments.size();
    }

    /**
     * Opens a stored attachment of a news item as NewsActivity does: images in the attachments
     * pager, videos in the player, PDFs in the app's viewer, anything else in another app. A news
     * item that is not in the database (isNormalNews false) travels as JSON.
     */
    public static void showAttachment(Activity activity, News news, boolean isNormalNews, BaseMedia media) {
        // Nothing happens when the attachment is not stored locally.
        if (!MediaUtils.fileExists(MediaUtils.Storage.getStoragePath(media.getType(), media.getSrc()))) {
            return;
        }
        // The type comes from the source id, while the stored-file check above uses
        // media.getType().
        DataUtils.FileType fileType = DataUtils.getFileTypeFromId(media.getSrc());
        Intent intent;
        if (fileType == DataUtils.FileType.IMAGE || fileType == DataUtils.FileType.VIDEO) {
            intent = new Intent(activity, fileType == DataUtils.FileType.IMAGE ? AttachmentsActivity.class : VideoActivity.class);
            if (isNormalNews) {
                intent.putExtra("topic", news.getTopic());
            } else {
                intent.putExtra("json", new GsonBuilder().create().toJson(news));
            }
            intent.putExtra("media_src", media.getSrc());
            if (fileType == DataUtils.FileType.VIDEO) {
                intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
            }
        } else if (UiSettings.SHOW_PDF_IN_APP && DataUtils.getMimeType(media.getSrc()).equalsIgnoreCase("application/pdf")) {
            intent = new Intent(activity, PdfActivity.class);
            intent.putExtra("id", media.getSrc());
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            File file = new File(MediaUtils.Storage.getStoragePath(media.getType(), media.getSrc(), false));
            // The file is shared through the FileProvider whose authority is the package name plus
            // ".provider". FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it.
            Uri uri = FileProvider.getUriForFile(MyApplication.getContext(),
                    MyApplication.getContext().getApplicationContext().getPackageName() + ".provider", file);
            // The wildcard type lets any app that accepts the URI offer to open it.
            intent.setDataAndType(uri, "*/*");
        }
        // startActivity throws ActivityNotFoundException if no app matches the outside-viewer
        // intent.
        activity.startActivity(intent);
    }
}
