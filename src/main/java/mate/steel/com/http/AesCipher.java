/*
 * AES in CBC mode with no cipher padding. encrypt zero-pads the plaintext to whole 16-byte blocks
 * and returns Base64 text. decrypt Base64-decodes its input, decrypts it and trims the zero bytes
 * off. On failure, encrypt returns null and decrypt returns an empty string, so callers must
 * handle both.
 */
package mate.steel.com.http;

import android.util.Base64;

import com.blankj.utilcode.util.EncodeUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mate.steel.com.t620.utils.AppLogger;
import mate.steel.com.t620.utils.HexUtils;

public class AesCipher {


    /**
     * Key and IV are zero-padded to whole blocks first, so a 10-byte key becomes a 16-byte AES-128
     * key and a 20-byte key becomes 32 bytes. An IV over 16 bytes pads to 32, which makes init
     * throw and gives an empty result.
     */
    public static String decrypt(String content, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            int blockSize = cipher.getBlockSize();
            SecretKeySpec keySpec = new SecretKeySpec(padToBlockSize(key, blockSize), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(padToBlockSize(iv, blockSize));

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] bytes = cipher.doFinal(Base64.decode(content, Base64.DEFAULT));
            // trim strips the trailing zero padding, since it removes characters up to U+0020, but
            // it also removes any real leading or trailing whitespace.
            return new String(bytes).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String encrypt(String content, String key) {
        // The key doubles as the IV, so its bytes must be exactly 16 long, because a CBC IV must
        // match the block size.
        return encrypt(content, key, key);
    }

    public static String encrypt(String content, String key, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            int blockSize = cipher.getBlockSize();
            byte[] bytes = content.getBytes();
            int length = bytes.length;
            // Example: 20 bytes gives 20 % 16 = 4, so length becomes 32 and the last 12 bytes stay
            // zero.
            if (length % blockSize != 0) {
                length += (blockSize - (length % blockSize));
            }

            byte[] plainText = new byte[length];
            System.arraycopy(bytes, 0, plainText, 0, bytes.length);
            // Unlike decrypt, key and IV bytes are used unpadded here.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(plainText);

            AppLogger.debug("AES", "AES\n" + content + "\n" + HexUtils.bytesToHex(encrypted) + "\nAES");

            return EncodeUtils.base64Encode2String(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Zero-pads the string's bytes up to a whole number of cipher blocks.
    public static byte[] padToBlockSize(String content, int blockSize) {
        byte[] bytes = content.getBytes();
        int blockLength = bytes.length;
        if (blockLength % blockSize != 0) {
            blockLength += blockSize - (blockLength % blockSize);
        }
        byte[] padded = new byte[blockLength];
        System.arraycopy(bytes, 0, padded, 0, bytes.length);
        return padded;
    }
}
