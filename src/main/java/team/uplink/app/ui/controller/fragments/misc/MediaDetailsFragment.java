/*
 * Shows, for one board topic, the board's media in a horizontal list and a news item's attachments
 * in a three-column grid. The message type and the news, as Gson JSON, come in through the
 * arguments; the media comes from a hosting BoardMessagingActivity. Tapping an attachment opens a
 * local copy when stored news has one. Otherwise the tap records the attachment in
 * mCurrentAttachment, shows a progress bar and starts a download. The host reports the download's
 * result through handleFileStored or handleFileStoredError, which end that wait.
 */
package team.uplink.app.ui.controller.fragments.misc;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.MediaManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.PhotoActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.news.AttachmentsAdapter;
import team.uplink.app.ui.controller.adapters.opinion.MediaDetailsAdapter;
import team.uplink.app.ui.objects.listener.AttachmentListener;

/**
 * Details page of a board with the media of its news or opinion, and the attachments of a news
 * item. Images open in the photo screen, downloaded videos in the player; an attachment is
 * downloaded first when there is no stored copy, and opened when the file server reports it
 * stored (handleFileStored).
 */
public class MediaDetailsFragment extends Fragment implements AttachmentListener {

    /**
     * Told when the user taps a media item of the list.
     */
    public interface OnMediaClickedListener {
        void onMediaClicked(BaseMedia media, String topic);
    }

    private MessageType mMessageType;
    private String mTopic;
    private News mNews;
    /**
     * True only when news was passed and the database holds news for this topic; only then are
     * local files looked for before downloading.
     */
    private boolean mIsNormalNews;
    private MediaDetailsAdapter mMediaAdapter;
    /**
     * The attachment waiting for its download, or null when nothing is pending. Only one wait is
     * tracked, so a second tap replaces the first.
     */
    private BaseMedia mCurrentAttachment;
    private View mAttachmentPb;

    public static MediaDetailsFragment newInstance(MessageType messageType, String topic, News news) {
        Bundle args = new Bundle();
        // The type travels as its int value and is turned back by MessageType.fromInteger in
        // onCreate.
        args.putInt("type", messageType.getValue());
        args.putString("topic", topic);
        if (news != null) {
            // Without news the key stays absent; Gson's fromJson then receives null and returns
            // null, so mNews stays null.
            args.putString("json", new GsonBuilder().create().toJson(news));
        }
        MediaDetailsFragment fragment = new MediaDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        mMessageType = MessageType.fromInteger(args.getInt("type"));
        mTopic = args.getString("topic");
        mNews = new GsonBuilder().create().fromJson(args.getString("json"), News.class);
        // This line relies on mTopic being set on the line before it.
        mIsNormalNews = mNews != null && DbManager.getInstance().getNewsWithTopic(mTopic) != null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_details, container, false);
        mAttachmentPb = view.findViewById(R.id.attachment_pb);

        List<BaseMedia> media = new ArrayList<>();
        // Only a BoardMessagingActivity host supplies media; any other host, or one without media,
        // leaves the list empty and hidden.
        if (getActivity() instanceof BoardMessagingActivity && ((BoardMessagingActivity) getActivity()).getMedia() != null) {
            media.add(((BoardMessagingActivity) getActivity()).getMedia());
        }
        RecyclerView mediaRv = view.findViewById(R.id.media_details_rv);
        mediaRv.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // Image taps go to onMediaClicked, video taps to OnVideoClickedListener.
        mMediaAdapter = new MediaDetailsAdapter(media, mTopic, this::onMediaClicked, new OnVideoClickedListener());
        mediaRv.setAdapter(mMediaAdapter);
        mediaRv.setVisibility(media.isEmpty() ? View.GONE : View.VISIBLE);

        RecyclerView attachmentsRv = view.findViewById(R.id.attachments_rv);
        if (mNews != null && mNews.getAttachments() != null && mNews.getAttachments().size() > 0) {
            attachmentsRv.setVisibility(View.VISIBLE);
            attachmentsRv.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
            attachmentsRv.setAdapter(new AttachmentsAdapter(mTopic, mNews.getAttachments(), this));
        } else {
            attachmentsRv.setVisibility(View.GONE);
        }
        return view;
    }

    private void onMediaClicked(BaseMedia media, String topic) {
        Intent intent = new Intent(getActivity(), PhotoActivity.class);
        intent.putExtra("media_src", media.getSrc());
        intent.putExtra("topic", topic);
        // The photo screen gets the board's message type, while the video screen always gets
        // NEWS_TEXT.
        intent.putExtra("type", mMessageType.getValue());
        startActivity(intent);
    }

    @Override
    public void onAttachmentClicked(BaseMedia attachment) {
        // A local copy is used only for stored news; in every other case the file is fetched, even
        // when it exists on disk.
        if (mIsNormalNews && MediaUtils.fileExists(
                MediaUtils.Storage.getStoragePath(attachment.getType(), attachment.getSrc()))) {
            AttachmentsAdapter.showAttachment(requireActivity(), mNews, true, attachment);
        } else {
            mCurrentAttachment = attachment;
            mAttachmentPb.setVisibility(View.VISIBLE);
            // The result arrives later through handleFileStored or handleFileStoredError, and the
            // progress bar stays until then.
            MediaManager.getInstance().downloadMedia(attachment.getSrc(), attachment.getType(), mTopic);
        }
    }

    /**
     * A long press acts like a tap (AttachmentListener's long-click callback, as NewsActivity has it).
     */
    public boolean onAttachmentLongClicked(BaseMedia attachment) {
        onAttachmentClicked(attachment);
        return true;
    }

    /**
     * The file server stored a file: the attachment asked for is opened, otherwise the news
     * video (whose download state is in the database) is shown again.
     */
    public void handleFileStored(String filename, String path) {
        // The match is by source name, so a file stored for any other request falls to the else
        // branch.
        if (mCurrentAttachment != null && filename.equals(mCurrentAttachment.getSrc())) {
            if (mAttachmentPb != null) mAttachmentPb.setVisibility(View.GONE);
            mCurrentAttachment.setSrc(filename);
            // The download may finish after the fragment has left its activity; then nothing
            // opens, but the wait still ends.
            if (isAdded()) {
                AttachmentsAdapter.showAttachment(requireActivity(), mNews, mIsNormalNews, mCurrentAttachment);
            }
            mCurrentAttachment = null;
        } else if (mMediaAdapter != null && mNews != null) {
            // The media list is rebound from the stored news so a finished video download shows
            // its new state.
            mMediaAdapter.update(DbManager.getInstance().getNewsWithTopic(mTopic));
        }
    }

    public void handleFileStoredError() {
        // An error drops any pending wait, whichever file failed.
        mCurrentAttachment = null;
        if (mAttachmentPb != null) mAttachmentPb.setVisibility(View.GONE);
        if (mMediaAdapter != null && mNews != null) {
            mMediaAdapter.update(DbManager.getInstance().getNewsWithTopic(mTopic));
        }
    }

    /**
     * A downloaded news video: the view's tag is the news topic.
     */
    private class OnVideoClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The news is read again by the tag's topic, so the player gets the stored source
            // rather than the bound one.
            News news = DbManager.getInstance().getNewsWithTopic((String) v.getTag());
            if (news != null && news.getMedia() != null) {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("media_src", news.getMedia().getSrc());
                intent.putExtra("topic", news.getTopic());
                intent.putExtra("type", MessageType.NEWS_TEXT.getValue());
                startActivity(intent);
            }
        }
    }
}
