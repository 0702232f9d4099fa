/*
 * Wraps one named preferences file for typed reads and writes, keeps the formal/test switch that
 * picks the API base URL, and runs HTTP requests through the OkHttp request builder. Writes go
 * through the platform SharedPreferences with commit, so they finish before returning and report
 * success; reads go through SPUtils on the same file name. request builds the RequestBuilder
 * first, then executeRequest logs the URL and params and executes the call, handing each outcome
 * to the listener and then the same listener to the callback. It also offers main-thread posting
 * and a toast helper.
 */
package mate.steel.com.t620.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;

import mate.steel.com.http.RequestBuilder;
import mate.steel.com.http.ResultListener;
import mate.steel.com.t620.queue.ResultCallback;
import okhttp3.Call;
import okhttp3.Response;

public class AppPrefs {

    //切换正式版与测试版
    public static void toggleAppFormal() {
        // The default true means a fresh install counts as formal, so the first toggle switches to
        // the test server.
        Boolean isAppFormal = getBooleanPref("isAppFormal", true);
        putBooleanPref("isAppFormal", !isAppFormal);
    }

    public static String getBaseUrl() {
        // Read on every call, so a toggle takes effect for the next URL built.
        return isAppFormal() ? AppConstants.apiUrlFormal : AppConstants.apiUrlTest;
    }

    public static Boolean isAppFormal() {
        return getBooleanPref("isAppFormal", true);
    }

    /**
     * Both accessors name the same preferences file, so values written through getPrefs are seen
     * by these SPUtils reads.
     */
    private static SPUtils          getSpUtils() {
        return SPUtils.getInstance("motorcycleAppOfSteelMate");
    }

    private static SharedPreferences getPrefs() {
        return Utils.getApp().getSharedPreferences("motorcycleAppOfSteelMate", Context.MODE_PRIVATE);
    }

    /**
     * Created on the first post and then reused; it is bound to the main looper whatever thread
     * calls.
     */
    private static Handler mainHandler;

    public static void runOnMainThread(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    public static boolean putIntPref(String spKey, int value) {
        // commit writes synchronously and returns whether the write succeeded; the other put
        // methods work the same way.
        return getPrefs().edit().putInt(spKey, value).commit();
    }

    public static int getIntPref(String spKey, int defaultValue) {
        return getSpUtils().getInt(spKey, defaultValue);
    }

    public static boolean putStringPref(String spKey, String value) {
        return getPrefs().edit().putString(spKey, value).commit();
    }

    public static String getStringPref(String spKey, String defaultValue) {
        return getSpUtils().getString(spKey, defaultValue);
    }

    public static boolean putLongPref(String spKey, long value) {
        return getPrefs().edit().putLong(spKey, value).commit();
    }

    public static long getLongPref(String spKey, long defaultValue) {
        return getSpUtils().getLong(spKey, defaultValue);
    }

    public static boolean putBooleanPref(String spKey, boolean value) {
        return getPrefs().edit().putBoolean(spKey, value).commit();
    }

    public static boolean getBooleanPref(String spKey, boolean defaultValue) {
        return getSpUtils().getBoolean(spKey, defaultValue);
    }

    public static <T extends ResultListener> void request(RequestBuilder requestBuilder, T resultListener, ResultCallback<T> callback) {
        // build is called before executeRequest reads getUrl, getParams and getCall from the same
        // builder.
        requestBuilder.build();
        executeRequest(requestBuilder, resultListener, callback);
    }

    private static <T extends ResultListener> void executeRequest(RequestBuilder requestBuilder, T resultListener, ResultCallback<T> callback) {
        String requestUrl = requestBuilder.getUrl();
        LogUtils.d("requestUrl=" + requestUrl);
        LogUtils.d("requestParams=" + requestBuilder.getParams());
        com.zhy.http.okhttp.builder.OkHttpRequestBuilder okRequestBuilder = requestBuilder.getCall();
        okRequestBuilder.url(requestUrl);
        okRequestBuilder.build().execute(new com.zhy.http.okhttp.callback.Callback<String>() {
            @Override
            public void onError(final Call call, final Exception e, final int id) {
                // On failure the listener records the exception and request id first, then the
                // callback receives that listener.
                resultListener.onError(e, id);
                callback.accept(resultListener);
            }

            @Override
            public void onResponse(final String response, final int id) {
            }

            @Override
            public String parseNetworkResponse(final Response response, final int id) throws Exception {
                // The body is read here and passed to the listener and callback straight away, so
                // results reach callers from this method rather than from onResponse.
                String resultStr = response.body().string();
                resultListener.onResponse(resultStr, id);
                callback.accept(resultListener);
                return resultStr;
            }
        });
    }

    public static void showToast(int toastStringId) {
        ToastUtils.showShort(toastStringId);
    }

    public static void isTextEmpty(CharSequence text) {
        TextUtils.isEmpty(text);
    }
}
