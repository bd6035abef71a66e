package team.uplink.app.model.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import team.uplink.app.MyApplication;

/**
 * Tells whether the device has a network connection (not whether the broker is connected; that
 * is MyUserManager's connection status).
 */
public class ConnectionDetector {

    public static boolean isConnected() {
        return isConnectingToInternet(MyApplication.getContext());
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
