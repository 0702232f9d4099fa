/*
 * Reads the channel name from the app's manifest meta-data and builds a version tag from it, the
 * app version and the formal/test flag in AppPrefs. getVersionTag calls isGoogleChannel, which
 * calls getChannelName, so every tag built repeats the package-manager lookup.
 */
package mate.steel.com.t620.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.Utils;

public class AppInfo {
    // 读取AndroidManifest中名为ChannelName的meta-data
    public static String getChannelName() {
        PackageManager packageManager = Utils.getApp().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(Utils.getApp().getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                return applicationInfo.metaData.getString("ChannelName");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Null when the package lookup fails or the manifest carries no meta-data bundle.
        return null;
    }

    public static String getVersionTag() {
        String prefix = AppPrefs.isAppFormal() ? "Z.V" : "T.V";
        // Example: a formal build with version name 1.2, version code 12 and a Google channel
        // gives Z.V1.2.12.G; a test build on another channel gives T.V1.2.12.
        return prefix + AppUtils.getAppVersionName() + "." + AppUtils.getAppVersionCode() + (isGoogleChannel() ? ".G" : "");
    }

    public static boolean isGoogleChannel() {
        String channel = getChannelName();
        // (?i) makes the match case-insensitive, so any channel containing google in any case
        // counts; a null channel counts as not Google.
        return channel != null && channel.matches("(?i).*?google.*?");
    }
}
