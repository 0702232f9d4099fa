/*
 * Static wrappers that pass messages to android.util.Log under one fixed tag at debug, info,
 * verbose and error levels.
 */
package mate.steel.com.t620.queue;

import android.util.Log;

/**
 * 串口通讯日志，统一使用同一个tag输出
 */
public class Logger {
    private static final String TAG = "UsbQueue";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Writes at verbose level, the lowest of the four.
     */
    public static void log(String msg) {
        Log.v(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
