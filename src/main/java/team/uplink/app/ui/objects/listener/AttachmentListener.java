package team.uplink.app.ui.objects.listener;

import team.uplink.app.model.objects.media.BaseMedia;

/**
 * Told when the user clicks or long-clicks on an attachment of a news item.
 */
public interface AttachmentListener {
    void onAttachmentClicked(BaseMedia attachment);

    /** Returns whether the long click was consumed. */
    boolean onAttachmentLongClicked(BaseMedia attachment);
}
