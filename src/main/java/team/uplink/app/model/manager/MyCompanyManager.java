package team.uplink.app.model.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import team.uplink.app.MyApplication;

@SuppressWarnings("SameParameterValue")
public class MyCompanyManager {

    private SharedPreferences mPrefs;
    private static MyCompanyManager sMyCompanyManager;

    private String mName, mSecretKey;
    private String mBaseUrl;

    private MyCompanyManager() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        mName = mPrefs.getString("c_name", "");
        // The key and base URL default to null when never stored, while the name defaults to an
        // empty string.
        mSecretKey = mPrefs.getString("c_secret_key", null);
        mBaseUrl = mPrefs.getString("c_base_url", null);
    }

    /**
     * get instance of MyCompanyManager.
     *
     * @return MyCompanyManager instance
     */
    public static MyCompanyManager getInstance() {
        if (sMyCompanyManager == null) {
            sMyCompanyManager = new MyCompanyManager();
        }
        return sMyCompanyManager;
    }

    /**
     * Clearing the singleton makes the next getInstance reread all values from preferences.
     */
    @SuppressWarnings("unused")
    private static void reset() {
        sMyCompanyManager = null;
    }

    /**
     * returns secret key of company
     *
     * @return secret key of company
     */
    public String getSecretKey() {
        return mSecretKey;
    }

    /**
     * sets secret key of company
     *
     * @param secretKey secret key of company
     */
    public void setSecretKey(String secretKey) {
        this.mSecretKey = secretKey;

        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        // The field is updated at once, and apply() writes to disk asynchronously. A process death
        // right after this call can lose the stored value.
        prefsEditor.putString("c_secret_key", mSecretKey);

        prefsEditor.apply();
    }

    /**
     * returns base url of company
     *
     * @return base url of company
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * sets base url of company
     */
    public void setBaseUrl(String baseUrl) {
        this.mBaseUrl = baseUrl;

        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("c_base_url", mBaseUrl);

        prefsEditor.apply();
    }

    /**
     * These values are fixed and are never read from preferences. The "c_name" preference read in
     * the constructor is not returned by getName.
     */
    public String getBrokerHostName() {
        return "broker.sample-resort.example";
    }

    public String getName() {
        return "Sample Resort";
    }
    public String getPrefix() {
        return "team.uplink.app.eurothermen.";
    }

    // the name is fixed, see getName()
    public void setName(String name) {
    }


}
