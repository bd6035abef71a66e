package team.uplink.app.model.manager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.User;
import team.uplink.app.mqtt.util.MqttUtils;

/**
 * Holds the logged in user of this device: user id, MQTT client id, token (the password the broker
 * connection uses), login and connection state. Everything that must survive a restart is kept in
 * the default shared preferences; the feature switches come from CompanySettings.
 */
public class MyUserManager {

    private static final String USER_ID_KEY = "u_id";
    private static final String CLIENT_ID_KEY = "u_client_id";
    private static final String TOKEN_KEY = "u_token";
    private static final String LOGGED_IN_KEY = "u_logged_in";
    private static final String CONNECTION_STATUS_KEY = "u_connection_status";
    private static final String LATEST_MESSAGES_CHECK_KEY = "u_latest_messages_check";
    private static final String SUGGESTIONS_TOKEN_KEY = "u_suggestions_token";
    private static final String ANONYMITY_PIN_KEY = "u_anonymity_pin";

    private static MyUserManager sInstance;

    private SharedPreferences mPrefs;

    private String mUserId, mClientId, mToken;
    private boolean mLoggedIn;
    private MqttUtils.ConnectionStatus mConnectionStatus;

    /**
     * In memory only: both describe work of the running process.
     */
    private boolean mCurrentlyLoggingIn, mCurrentlyUpdatingInfo;

    private MyUserManager() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        mUserId = mPrefs.getString(USER_ID_KEY, null);
        mClientId = mPrefs.getString(CLIENT_ID_KEY, null);
        mToken = mPrefs.getString(TOKEN_KEY, null);
        mLoggedIn = mPrefs.getBoolean(LOGGED_IN_KEY, false);
        mConnectionStatus = MqttUtils.ConnectionStatus.INITIAL;
        String status = mPrefs.getString(CONNECTION_STATUS_KEY, null);
        for (MqttUtils.ConnectionStatus s : MqttUtils.ConnectionStatus.values()) {
            if (s.name().equals(status) && s != MqttUtils.ConnectionStatus.CONNECTED) {
                mConnectionStatus = s;
            }
        }
    }

    /**
     * get instance of MyUserManager.
     *
     * @return MyUserManager instance
     */
    public static synchronized MyUserManager getInstance() {
        if (sInstance == null) {
            sInstance = new MyUserManager();
        }
        return sInstance;
    }

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized void setUserId(String userId) {
        mUserId = userId;
        mPrefs.edit().putString(USER_ID_KEY, userId).apply();
    }

    public boolean isMyUserId(String userId) {
        return userId != null && userId.equals(getUserId());
    }

    /**
     * The MQTT client id of this installation. It is made on first use and kept until the user is
     * deleted, so the broker can hold the persistent session of this client between connections.
     */
    public synchronized String getClientId() {
        if (mClientId == null) {
            mClientId = UUID.randomUUID().toString().replace("-", "");
            mPrefs.edit().putString(CLIENT_ID_KEY, mClientId).apply();
        }
        return mClientId;
    }

    public boolean isMyClientId(String clientId) {
        return clientId != null && clientId.equals(getClientId());
    }

    /**
     * The display name of the logged in user as stored with the users; the user id while the own
     * user is not stored yet.
     */
    public String getUsername() {
        User user = DbManager.getInstance().getUser(getUserId());
        return user != null && user.getName() != null ? user.getName() : getUserId();
    }

    public synchronized String getToken() {
        return mToken;
    }

    public synchronized void setToken(String token) {
        mToken = token;
        mPrefs.edit().putString(TOKEN_KEY, token).apply();
    }

    /**
     * true if a user id and a token are stored, that is the broker connection can be made.
     */
    public synchronized boolean doCredentialsExist() {
        return mUserId != null && mUserId.length() > 0 && mToken != null && mToken.length() > 0;
    }

    public synchronized boolean isLoggedIn() {
        return mLoggedIn;
    }

    public synchronized void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
        mPrefs.edit().putBoolean(LOGGED_IN_KEY, loggedIn).apply();
    }

    /**
     * Removes the credentials and everything bound to the session of this user. The user id stays
     * so the login screen can offer it again; the next login gets a new client id.
     */
    public synchronized void deleteMyUser() {
        mToken = null;
        mClientId = null;
        mLoggedIn = false;
        mPrefs.edit()
                .remove(TOKEN_KEY)
                .remove(CLIENT_ID_KEY)
                .remove(LOGGED_IN_KEY)
                .remove(LATEST_MESSAGES_CHECK_KEY)
                .remove(SUGGESTIONS_TOKEN_KEY)
                .remove(ANONYMITY_PIN_KEY)
                .apply();
    }

    public synchronized MqttUtils.ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    public boolean isConnected() {
        return getConnectionStatus() == MqttUtils.ConnectionStatus.CONNECTED;
    }

    /**
     * Stores the status and, when it changed, tells the StatusReceivers about it: action
     * prefix + "STATUS", the ordinal of the status under "STATUS_STATUS".
     */
    public void setConnectionStatus(MqttUtils.ConnectionStatus connectionStatus) {
        synchronized (this) {
            if (connectionStatus == mConnectionStatus) {
                return;
            }
            mConnectionStatus = connectionStatus;
            mPrefs.edit().putString(CONNECTION_STATUS_KEY, connectionStatus.name()).apply();
        }
        Intent intent = new Intent();
        intent.setAction(MyCompanyManager.getInstance().getPrefix() + "STATUS");
        intent.putExtra("STATUS_STATUS", connectionStatus.ordinal());
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).sendOrderedBroadcastSync(intent);
    }

    public synchronized void setCurrentlyLoggingIn(boolean currentlyLoggingIn) {
        mCurrentlyLoggingIn = currentlyLoggingIn;
    }

    public synchronized boolean isCurrentlyUpdatingInfo() {
        return mCurrentlyUpdatingInfo;
    }

    public synchronized void setCurrentlyUpdatingInfo(boolean currentlyUpdatingInfo) {
        mCurrentlyUpdatingInfo = currentlyUpdatingInfo;
    }

    /**
     * Server time (µs) of the last check for new chat messages.
     */
    public void setLatestMessagesCheckTimestamp(long timestamp) {
        mPrefs.edit().putLong(LATEST_MESSAGES_CHECK_KEY, timestamp).apply();
    }

    public void setSuggestionsToken(String token) {
        mPrefs.edit().putString(SUGGESTIONS_TOKEN_KEY, token).apply();
    }

    public void setAnonymityPin(String pin) {
        mPrefs.edit().putString(ANONYMITY_PIN_KEY, pin).apply();
    }

    public boolean isPasswordEditable() {
        return CompanySettings.User.PASSWORD_EDITABLE;
    }

    /*
     * Feature switches of the company.
     */

    public boolean areApplicationsEnabled() {
        return CompanySettings.APPLICATIONS_ENABLED;
    }

    public boolean areChatsEnabled() {
        return CompanySettings.CHATS_ENABLED;
    }

    public boolean areCustomLinksEnabled() {
        return CompanySettings.CUSTOM_LINKS_ENABLED;
    }

    /**
     * CompanySettings has no switch for done marks, so they are always on.
     */
    public boolean areDoneMarksEnabled() {
        return true;
    }

    public boolean areFormsEnabled() {
        return CompanySettings.FORMS_ENABLED;
    }

    public boolean areNewsEnabled() {
        return CompanySettings.NEWS_ENABLED;
    }

    public boolean areOneOnOneGroupsEnabled() {
        return CompanySettings.ONE_ONE_ONE_GROUPS_ENABLED;
    }

    public boolean areOpinionsEnabled() {
        return CompanySettings.OPINIONS_ENABLED;
    }

    public boolean arePeerGroupsEnabled() {
        return CompanySettings.PEER_GROUPS_ENABLED;
    }

    public boolean arePinboardsEnabled() {
        return CompanySettings.PINBOARD_ENABLED;
    }

    public boolean arePrivateGroupsEnabled() {
        return CompanySettings.PRIVATE_GROUPS_ENABLED;
    }
}
