/*
 * Pages through a news item's attachments, with one AttachmentFragment per attachment supplied by
 * a FragmentStatePagerAdapter. getItem packs the topic, the attachment's source and type and, for
 * a news item outside the database, its JSON into the fragment's arguments, so a recreated
 * fragment rebuilds itself from those alone. The fragment loads a stored file when one exists and
 * otherwise the server's image or video preview. Video pages start VideoActivity with either the
 * JSON or the topic.
 */
package team.uplink.app.ui.controller.adapters.misc;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.GsonBuilder;

import team.uplink.app.GlideApp;
import team.uplink.app.R;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;

/**
 * One page per attachment of a news item (AttachmentsActivity has removed the files). A stored
 * copy is shown when there is one, else the server's image or video preview. A video page opens
 * the video player on a tap.
 */
public class AttachmentsPagerAdapter extends FragmentStatePagerAdapter {
    private final News mNews;
    /**
     * False when the news item is not in the database. The item is then handed on as JSON instead
     * of by topic.
     */
    private final boolean mIsNormalItem;

    public AttachmentsPagerAdapter(FragmentManager fm, News news, boolean isNormalItem) {
        super(fm);
        mNews = news;
        mIsNormalItem = isNormalItem;
    }

    @Override
    public int getCount() {
        // The page count is read from the attachment list on every call.
        return mNews.getAttachments().size();
    }

    @Override
    public Fragment getItem(int position) {
        // A news item outside the database reaches the video player as JSON, as in NewsActivity.
        return AttachmentFragment.newInstance(mNews.getTopic(), mNews.getAttachments().get(position),
                mIsNormalItem ? null : new GsonBuilder().create().toJson(mNews));
    }

    /**
     * A single attachment page.
     */
    public static class AttachmentFragment extends Fragment {

        /**
         * Only strings and ints go into the Bundle, so the fragment can be rebuilt by the
         * FragmentManager. A null newsJson means the player is given the topic instead.
         */
        static AttachmentFragment newInstance(String topic, BaseMedia attachment, String newsJson) {
            Bundle args = new Bundle();
            args.putString("topic", topic);
            args.putString("media_src", attachment.getSrc());
            args.putInt("media_type", attachment.getType().getValue());
            args.putString("json", newsJson);
            AttachmentFragment fragment = new AttachmentFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_attachment, container, false);
            // requireArguments throws if the fragment was made without newInstance.
            Bundle args = requireArguments();
            String topic = args.getString("topic");
            String src = args.getString("media_src");
            MediaType type = MediaType.fromInteger(args.getInt("media_type"));

            ImageView imageView = view.findViewById(R.id.attachment_iv);
            // Local path for this type and source, used to prefer the stored file over the
            // network.
            String storagePath = MediaUtils.Storage.getStoragePath(type, src);
            Object model;
            if (type == MediaType.VIDEO) {
                // A video page shows a still image: either the stored video file or the server
                // preview named after the source with -preview.jpeg appended, so v1 becomes
                // v1-preview.jpeg.
                model = MediaUtils.fileExists(storagePath) ? storagePath : MediaUtils.getNewsMediaGlideUrl(src + "-preview.jpeg", topic);
            } else {
                model = MediaUtils.fileExists(storagePath) ? storagePath : MediaUtils.getNewsMediaGlideUrl(src, topic);
            }
            GlideApp.with(this)
                    .load(model)
                    .error(R.drawable.uplink_image_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(imageView);

            View playView = view.findViewById(R.id.attachment_play_view);
            if (type == MediaType.VIDEO) {
                playView.setVisibility(View.VISIBLE);
                playView.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), VideoActivity.class);
                    intent.putExtra("media_src", src);
                    // JSON takes precedence over the topic, matching how getItem filled the
                    // arguments.
                    if (args.getString("json") != null) {
                        intent.putExtra("json", args.getString("json"));
                    } else {
                        intent.putExtra("topic", topic);
                    }
                    // Tells the player that the media belongs to a news item.
                    intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                    startActivity(intent);
                });
            } else {
                playView.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
