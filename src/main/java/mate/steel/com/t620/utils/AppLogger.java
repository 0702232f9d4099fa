package mate.steel.com.t620.utils;

import android.util.Log;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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

    private static final Boolean enabled = true;

    public static void debug(String tag, String log) {
        if (enabled) {
            Log.d(tag, log);
            writeToFile(log);
        }
    }

    private static synchronized void writeToFile(String log) {
        File dir = new File(LOGPATH);
        dir.mkdirs();
        String fileName = "log_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + ".txt";
        FileWriter writer = null;
        try {
            writer = new FileWriter(LOGPATH + fileName, true);
            writer.write(logSdf.format(new Date()) + log + lineSeperator);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
