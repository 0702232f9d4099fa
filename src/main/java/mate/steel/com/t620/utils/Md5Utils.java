/*
 * Hands the file to the utilcode FileUtils MD5 helper and returns its hex digest.
 */
package mate.steel.com.t620.utils;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;

public class Md5Utils {

    /**
     * 文件MD5（十六进制字符串），读取失败时为空字符串
     */
    public static String computeMd5(File file) {
        return FileUtils.getFileMD5ToString(file);
    }
}
