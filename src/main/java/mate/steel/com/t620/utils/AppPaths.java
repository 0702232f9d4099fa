/*
 * Shared directory paths under the app's external cache, built once when the interface is first
 * used; only updateDir ends with a slash.
 */
package mate.steel.com.t620.utils;

import com.blankj.utilcode.util.Utils;

public interface AppPaths {
    String updateDir       = Utils.getApp().getExternalCacheDir().getAbsolutePath() + "/.t620AppUpdate/";
    String cacheDir        = Utils.getApp().getExternalCacheDir().getAbsolutePath();
    String crashDir        = cacheDir + "/crash";
    String logDir          = cacheDir + "/Log";
}
