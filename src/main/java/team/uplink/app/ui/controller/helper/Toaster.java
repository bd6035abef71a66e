package team.uplink.app.ui.controller.helper;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

/**
 * Shows toasts for a screen, given any view of it. Callers may be on any thread; the toast is
 * shown on the main thread.
 */
public class Toaster {

    public static void showToastShort(View view, String text) {
        show(view, text, Toast.LENGTH_SHORT);
    }

    public static void showToastShort(View view, int resId) {
        show(view, view.getContext().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToastLong(View view, String text) {
        show(view, text, Toast.LENGTH_LONG);
    }

    public static void showToastLong(View view, int resId) {
        show(view, view.getContext().getString(resId), Toast.LENGTH_LONG);
    }

    private static void show(final View view, final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(view.getContext(), text, duration).show());
    }
}
