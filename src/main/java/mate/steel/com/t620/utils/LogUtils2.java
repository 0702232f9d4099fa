/*
 * Appends timestamped lines to one text file per day in the "log" folder under the app's external
 * files directory, for later upload, and lists those files. Each file write is queued on one
 * background thread, so lines keep call order and callers never wait on disk. log goes only to
 * logcat, record only to the file, and print and logEvent go to both.
 */
package mate.steel.com.t620.utils;

import android.util.Log;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设备日志：按天写入日志文件，用于上传反馈
 */
public class LogUtils2 {
    private static final String TAG = "LogUtils2";
    /**
     * A single thread keeps appends to the same file from interleaving.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();
    private static DeviceInfoProvider deviceInfo;

    /**
     * 提供写入日志的设备信息
     */
    public interface DeviceInfoProvider {
        String getDevInfo();
    }

    /**
     * The device info is written once when it is set; null clears it.
     */
    public static void setDeviceInfo(DeviceInfoProvider provider) {
        deviceInfo = provider;
        if (provider != null) {
            // The provider is asked once, right away, on the caller's thread; later changes in its
            // info are not written.
            write("device: " + provider.getDevInfo());
        }
    }

    /**
     * sent true for written frames, false for received ones
     */
    public static void logPacket(boolean sent, byte[] packet) {
        write((sent ? "send: " : "recv: ") + CommonUtils.bytesToHex(packet, true));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void print(String tag, String msg) {
        Log.i(tag, msg);
        write(tag + ": " + msg);
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
        write(event);
    }

    public static void record(String msg) {
        write(msg);
    }

    public static File getLogDir() {
        return new File(Utils.getApp().getExternalFilesDir(null), "log");
    }

    /**
     * 所有日志文件，按名称(日期)排序
     */
    public static List<File> getLogFiles() {
        File[] files = getLogDir().listFiles();
        // listFiles gives null when the folder does not exist yet, and that becomes an empty list.
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Names are log_yyyyMMdd.txt with fixed-width dates, so name order is date order.
                return f1.getName().compareTo(f2.getName());
            }
        });
        return list;
    }

    /**
     * 最后写入的日志文件，没有时返回null
     */
    public static File getLastLogFile() {
        File last = null;
        for (File file : getLogFiles()) {
            // Picks the newest modification time; with >= a tie goes to the later name.
            if (last == null || file.lastModified() >= last.lastModified()) last = file;
        }
        return last;
    }

    private static void write(final String msg) {
        // The time is taken at the call, not when the task runs, so a queued line keeps its real
        // time and lands in the file for the day it was logged.
        final Date date = new Date();
        writer.execute(new Runnable() {
            @Override
            public void run() {
                String day = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(date);
                String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH).format(date);
                FileIOUtils.writeFileFromString(new File(getLogDir(), "log_" + day + ".txt"), time + " " + msg + "\n", true);
            }
        });
    }
}
