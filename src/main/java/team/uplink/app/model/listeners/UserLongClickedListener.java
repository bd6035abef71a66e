package team.uplink.app.model.listeners;

import team.uplink.app.model.objects.User;

/**
 * Told when the user long-clicks on a user in a list.
 */
public interface UserLongClickedListener {
    void onUserLongClicked(User user);
}
