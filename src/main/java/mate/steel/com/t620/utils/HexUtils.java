/*
 * Thin wrappers over ConvertUtils that convert between hex strings and byte arrays.
 */
package mate.steel.com.t620.utils;

import com.blankj.utilcode.util.ConvertUtils;

public class HexUtils {

    /**
     * @param hex 16进制字符串
     * @return 字节数组
     */
    public static byte[] hexToBytes(String hex) {
        return ConvertUtils.hexString2Bytes(hex);
    }

    public static String bytesToHex(byte[] bytes) {
        return ConvertUtils.bytes2HexString(bytes);
    }
}
