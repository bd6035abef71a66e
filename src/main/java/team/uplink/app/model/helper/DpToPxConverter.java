package team.uplink.app.model.helper;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to pixels of the screen.
 */
public class DpToPxConverter {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
