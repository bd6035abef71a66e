package team.uplink.app.model.helper;

/**
 * Remembers which parts of the basic data have arrived since the app started. LoginActivity and
 * SettingsActivity mark the tags and the users as loaded when their responses come in.
 */
public class LoginHelper {

    private static LoginHelper sInstance;

    private boolean mTagsLoaded;
    private boolean mUsersLoaded;

    private LoginHelper() {
    }

    /**
     * get instance of LoginHelper.
     *
     * @return LoginHelper instance
     */
    public static synchronized LoginHelper getInstance() {
        if (sInstance == null) {
            sInstance = new LoginHelper();
        }
        return sInstance;
    }

    /**
     * Marks all tags as loaded.
     */
    public void setTagsLoaded() {
        mTagsLoaded = true;
    }

    /**
     * Marks all users as loaded.
     */
    public void setUsersLoaded() {
        mUsersLoaded = true;
    }
}
