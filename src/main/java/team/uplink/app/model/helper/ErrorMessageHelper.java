package team.uplink.app.model.helper;

import android.content.Context;
import android.view.View;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Tells the user that a request failed, in words chosen by the status code and the type of the
 * failed message.
 */
public class ErrorMessageHelper {

    public static void showErrorMessage(View view, StatusCode statusCode, MessageType messageType) {
        Toaster.showToastLong(view, getErrorMessage(statusCode, messageType));
    }

    private static String getErrorMessage(StatusCode statusCode, MessageType messageType) {
        Context context = MyApplication.getContext();
        if (statusCode == StatusCode.NO_CONNECTION) {
            return context.getString(R.string.error_no_connection);
        }
        // a refused broker connection means the user id or the password is wrong
        if (messageType == MessageType.CONNECT) {
            return context.getString(R.string.error_login_failed);
        }
        if (statusCode == StatusCode.INVALID_PARAMS) {
            return context.getString(R.string.error_invalid_params);
        }
        return context.getString(R.string.error_unknown);
    }
}
