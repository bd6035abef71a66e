package team.uplink.app.ui.objects.listener;

/**
 * Told when a chat list binds its newest message, i.e. the user sees the latest message.
 */
public interface LatestMessageVisibleListener {
    void onLatestMessageVisible();
}
