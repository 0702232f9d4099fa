/*
 * Reads the display size and orientation through the static MyApplication.instance, which must be
 * set before any call or the call throws NullPointerException.
 */
package mate.steel.com.t620.utils;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import mate.steel.com.t620.service.MyApplication;

/**
 * Screen size and orientation from the application's current resources, so they follow rotation.
 */
public class ScreenUtils2 {

    private static DisplayMetrics metrics() {
        return MyApplication.instance.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        // widthPixels follows the current rotation, so width and height swap when the device
        // turns.
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /**
     * For an undefined orientation, isPortrait and isLandscape both return false.
     */
    public static boolean isPortrait() {
        return MyApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLandscape() {
        return MyApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
