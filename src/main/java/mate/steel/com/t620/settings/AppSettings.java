/*
 * Static accessors over AppPrefs, each setting under its own fixed key. Boolean switches default
 * to true when never saved, and several methods are aliases that read or write the same key.
 * Server objects are stored as Gson JSON, with an empty string standing for none, so null passes
 * through save and load unchanged.
 */
package mate.steel.com.t620.settings;

import android.text.TextUtils;

import com.google.gson.Gson;

import mate.steel.com.t620.bean.app_info.AppBaseInfoBean;
import mate.steel.com.t620.http.bean.UserInfoBean;
import mate.steel.com.t620.utils.AppConstants;
import mate.steel.com.t620.utils.AppPrefs;

/**
 * 应用设置：声音开关、悬浮窗开关、停留时长等级、悬浮按钮位置，以及服务器返回的信息
 */
public class AppSettings {
    private static final String KEY_SOUND = "KEY_APP_SOUND_ENABLED";
    private static final String KEY_FLOATING = "KEY_FLOATING_WINDOW_ENABLED";
    private static final String KEY_STAY_TIME = "KEY_STAY_TIME_LEVEL";
    private static final String KEY_FLOAT_X = "KEY_FLOAT_BUTTON_X";
    private static final String KEY_FLOAT_Y = "KEY_FLOAT_BUTTON_Y";
    private static final String KEY_APP_BASE_INFO = "KEY_APP_BASE_INFO";
    private static final String KEY_USER_INFO = "KEY_USER_INFO";
    private static final String KEY_TIME_OFFSET = "KEY_SERVER_TIME_OFFSET";

    /**
     * One shared Gson instance does all JSON conversion in this class.
     */
    private static final Gson gson = new Gson();

    // ---- 报警声音 ----
    public static boolean isSoundEnabled() {
        // Sound stays on until it is explicitly turned off.
        return AppPrefs.getBooleanPref(KEY_SOUND, true);
    }

    public static void setSoundEnabled(boolean enabled) {
        AppPrefs.putBooleanPref(KEY_SOUND, enabled);
    }

    /**
     * 声音开关打开时才播放报警语音
     */
    public static boolean isAvailable() {
        // Alias of isSoundEnabled; setEnabled below likewise writes the same sound key.
        return isSoundEnabled();
    }

    public static void setEnabled(boolean enabled) {
        setSoundEnabled(enabled);
    }

    // ---- 悬浮窗 ----
    public static boolean isFloatingEnabled() {
        return AppPrefs.getBooleanPref(KEY_FLOATING, true);
    }

    public static void setFloatingEnabled(boolean enabled) {
        AppPrefs.putBooleanPref(KEY_FLOATING, enabled);
    }

    /**
     * This method, isOverlayNeeded and shouldSkipHandshake all read KEY_FLOATING, so turning the
     * floating window off changes all three answers at once.
     */
    public static boolean isFloatWindowEnabled() {
        return isFloatingEnabled();
    }

    /**
     * 悬浮窗打开时需要悬浮窗权限
     */
    public static boolean isOverlayNeeded() {
        return isFloatingEnabled();
    }

    /**
     * 悬浮窗打开时握手后不必打开主界面
     */
    public static boolean shouldSkipHandshake() {
        return isFloatingEnabled();
    }

    public static int getFloatButtonX() {
        // Both coordinates read 0 until a position has been saved.
        return AppPrefs.getIntPref(KEY_FLOAT_X, 0);
    }

    public static int getFloatButtonY() {
        return AppPrefs.getIntPref(KEY_FLOAT_Y, 0);
    }

    /**
     * X and Y go to separate keys, each written by its own call.
     */
    public static void saveFloatButtonPosition(int x, int y) {
        AppPrefs.putIntPref(KEY_FLOAT_X, x);
        AppPrefs.putIntPref(KEY_FLOAT_Y, y);
    }

    // ---- 停留时长等级，取值为 AppConstants.levelNames ----
    public static String getStayTime() {
        // Defaults to the entry at index 2 of levelNames; the level is stored as that string, not
        // as an index.
        return AppPrefs.getStringPref(KEY_STAY_TIME, AppConstants.levelNames[2]);
    }

    public static void applyStayTimeSelection(String level) {
        AppPrefs.putStringPref(KEY_STAY_TIME, level);
    }

    public static void setLevel(String level) {
        applyStayTimeSelection(level);
    }

    // ---- 服务器信息 ----
    /**
     * null when nothing was saved
     */
    public static AppBaseInfoBean getAppBaseInfo() {
        String json = AppPrefs.getStringPref(KEY_APP_BASE_INFO, "");
        // An empty stored string yields null, which callers such as checkForAppUpdate test before
        // use.
        return TextUtils.isEmpty(json) ? null : gson.fromJson(json, AppBaseInfoBean.class);
    }

    public static void saveAppBaseInfo(AppBaseInfoBean appBaseInfoBean) {
        // Null is stored as an empty string, which getAppBaseInfo reads back as null.
        AppPrefs.putStringPref(KEY_APP_BASE_INFO, appBaseInfoBean == null ? "" : gson.toJson(appBaseInfoBean));
    }

    public static void saveAppInfo(AppBaseInfoBean appBaseInfoBean) {
        saveAppBaseInfo(appBaseInfoBean);
    }

    public static void saveUserInfo(UserInfoBean userInfoBean) {
        // A new empty UserInfoBean has a null token, which Gson leaves out, so "{}" is stored and
        // getToken then returns "".
        AppPrefs.putStringPref(KEY_USER_INFO, userInfoBean == null ? "" : gson.toJson(userInfoBean));
    }

    /**
     * "" when no user info or token was saved
     */
    public static String getToken() {
        String json = AppPrefs.getStringPref(KEY_USER_INFO, "");
        UserInfoBean userInfoBean = TextUtils.isEmpty(json) ? null : gson.fromJson(json, UserInfoBean.class);
        // Returns "" both when nothing is stored and when the stored object has no token, so
        // callers never get null.
        return userInfoBean == null || userInfoBean.getToken() == null ? "" : userInfoBean.getToken();
    }

    /**
     * 服务器时间减本机时间(ms)
     */
    public static void saveTimeOffset(long offset) {
        // A positive offset means the server clock is ahead of the device clock.
        AppPrefs.putLongPref(KEY_TIME_OFFSET, offset);
    }
}
