package team.uplink.app.model.helper;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;

/**
 * User names for display.
 */
public class UsersHelper {

    /**
     * The stored name of the user, or the deleted-user text when the user is not stored (any
     * more).
     */
    public static String getUsername(String userId) {
        User user = userId == null ? null : DbManager.getInstance().getUser(userId);
        if (user == null || user.getName() == null) {
            return MyApplication.getContext().getString(R.string.user_deleted);
        }
        return user.getName();
    }
}
