/*
 * Checks that a File is non-null, exists and is a regular file, and reports its length in bytes,
 * or -1 otherwise.
 */
package mate.steel.com.t620.utils;

import java.io.File;

public class FileUtils2 {
    private static final String LINE_SEP = System.getProperty("line.separator");

    public static boolean isFile(File file) {
        return file != null && file.exists() && file.isFile();
    }

    public static long getFileSize(File file) {
        if (!isFile(file)) {
            return -1;
        }
        return file.length();
    }
}
