/*
 * Sends debug messages to logcat and also appends each one to a per-day text file under the
 * external cache directory. Each file line is prefixed with a month-day time stamp to the
 * millisecond and ends with the platform line separator.
 */
package mate.steel.com.t620.utils;

import android.util.Log;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppLogger {

    private static final String LOGPATH = Utils.getApp().getExternalCacheDir().getAbsolutePath() +
                                          File.separator + "motorcycle_log" + File.separator;
    private static final String fileSeperator = System.getProperty("file.separator");
    private static final String lineSeperator = System.getProperty("line.separator");

    private static final SimpleDateFormat logSdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS ",
            Locale.getDefault());

    /**
     * Checked by debug; while true every message goes to both logcat and the file.
     */
    private static final Boolean enabled = true;

    public static void debug(String tag, String log) {
        if (enabled) {
            Log.d(tag, log);
            writeToFile(log);
        }
    }

    /**
     * Synchronized so callers on different threads take turns with the shared logSdf, which
     * SimpleDateFormat does not make thread-safe, and append whole lines.
     */
    private static synchronized void writeToFile(String log) {
        // The name carries the current day as yyyyMMdd, so output rolls over to a new file at
        // local midnight.
        String fileName = "log_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + ".txt";
        // true appends instead of overwriting, so the day's earlier lines are kept.
        FileIOUtils.writeFileFromString(LOGPATH + fileName, logSdf.format(new Date()) + log + lineSeperator, true);
    }
}
