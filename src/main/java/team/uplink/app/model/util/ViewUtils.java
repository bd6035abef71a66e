/*
 * Reads the is_tablet boolean resource to tell whether this device counts as a tablet.
 */
package team.uplink.app.model.util;

import team.uplink.app.MyApplication;
import team.uplink.app.R;

public class ViewUtils {
    public static boolean isTablet() {
        return MyApplication.getContext().getResources().getBoolean(R.bool.is_tablet);
    }
}
