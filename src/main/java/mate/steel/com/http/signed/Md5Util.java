/*
 * Hex-encodes the MD5 digest of a string's bytes. A null input gives null.
 */
package mate.steel.com.http.signed;

import com.blankj.utilcode.util.ConvertUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        // A 16-byte digest gives 32 hex characters.
        return ConvertUtils.bytes2HexString(digest(text.getBytes(), "MD5"));
    }

    private static byte[] digest(byte[] bytes, String algorithm) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(bytes);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
