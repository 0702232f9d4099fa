/*
 * Checks the rules behind the server sync: request signing, the encrypted query word, the AES
 * round trip, how replies are handled by status and error code, version comparison, and the MD5
 * check of downloaded files. Expected values are worked out independently with the JDK's
 * MessageDigest and Cipher and then compared with what the app's builders and helpers produce. One
 * test also starts a local ApiServer on the test API URL's port so that a time resync can
 * complete.
 */
package mate.steel.com.t620;

import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mate.steel.com.http.AesCipher;
import mate.steel.com.http.GsonParser;
import mate.steel.com.http.signed.ParamsBuilder;
import mate.steel.com.http.signed.PlainResponseHandler;
import mate.steel.com.http.signed.SignBuilder;
import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.t620.utils.AppConstants;
import mate.steel.com.t620.utils.AppPrefs;
import mate.steel.com.t620.utils.CommonUtils;
import standin.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the server sync rests on. */
@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {

    private static String md5(String text) throws Exception {
        // Formats the digest as 32 uppercase hex digits; %032X keeps leading zeros that BigInteger
        // would drop.
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    /**
     * Clearing the cached SPUtils both before and after each test keeps values such as the user
     * info and the time offset from leaking between tests.
     */
    @Before
    @After
    public void freshPrefs() {
        AppRun.freshPrefs();
    }

    @Test
    public void theSignIsMd5OfTheFirst15HexOfMd5AndTheWordIsTheSortedQueryAesEncrypted() throws Exception {
        String sign = new SignBuilder().append("YOUR_SIGN_KEY").append("tok").sign();
        // The sign is the MD5 of the first 15 hex characters of MD5(key + token), with both
        // digests in uppercase hex.
        assertEquals(md5(md5("YOUR_SIGN_KEY" + "tok").substring(0, 15)), sign);

        String word = new ParamsBuilder().checkKey(sign).addTp("tok").addSystemType().put("name", "a\"b").buildWord();
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] key = "YOUR_MAIN_KEY_16".getBytes(); // formal mode, the default
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        // The word is URL-escaped Base64, so %2B, %2F and %3D are turned back into +, / and =
        // before decoding; with NoPadding, trim() removes the padding left after the plain query.
        String query = new String(cipher.doFinal(Base64.decode(word.replace("%2B", "+").replace("%2F", "/").replace("%3D", "="), 0))).trim();
        // Keys come out sorted with uppercase first (CheckKey, Tp, name, systemtype), and the
        // quote in the value is percent-encoded as %22.
        assertEquals("CheckKey=" + sign + "&Tp=tok&name=a%22b&systemtype=Android", query);
    }

    @Test
    public void aesRoundTrip() {
        // The non-ASCII text checks that the round trip keeps multi-byte characters intact.
        String text = "{\"android_version\":{\"app_version\":\"2.0\"}} 中文";
        String encrypted = AesCipher.encrypt(text, "0123456789ABCDEF");
        assertFalse(encrypted.contains("android"));
        assertEquals(text, AesCipher.decrypt(encrypted, "0123456789ABCDEF", "0123456789ABCDEF"));
    }

    private static PlainResponseHandler<String> answer(String status, String errorCode, String data) {
        // Each call builds a new handler and feeds it one JSON reply in which only status,
        // errorCode and data vary.
        PlainResponseHandler<String> handler = new PlainResponseHandler<>(GsonParser.of(String.class));
        handler.onResponse("{\"type\":\"15\",\"status\":\"" + status + "\",\"errorCode\":\"" + errorCode
                + "\",\"msg\":\"m\",\"data\":\"" + data + "\",\"return\":\"\"}", 0);
        return handler;
    }

    @Test
    public void statusTrueParsesDataFalse9001DropsTheUserAnd107SyncsTheTimeAgain() throws Exception {
        PlainResponseHandler<String> ok = answer("True", "", "hello");
        assertTrue(ok.isSuccess());
        assertEquals("hello", ok.getData());

        AppPrefs.putStringPref("KEY_USER_INFO", "{\"token\":\"abc\"}");
        // Error 9001 clears the stored user info, so the token read back afterwards is empty.
        assertTrue(answer("False", "9001", "").isFalse());
        assertEquals("", AppSettings.getToken());

        try (ApiServer server = new ApiServer(URI.create(AppConstants.apiUrlTest).getPort())) {
            answer("False", "107", "");
            // Error 107 sends a request to /10; the loop waits at most 40 × 250 ms = 10 s for it,
            // and the extra 500 ms lets the reply be handled before the offset is read.
            for (int i = 0; i < 40 && server.last("/10").isEmpty(); i++) AppRun.run(250);
            AppRun.run(500);
            assertEquals(5000, AppPrefs.getLongPref("KEY_SERVER_TIME_OFFSET", 0), 1000);
        }
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts are compared as numbers, so 10 beats 9; an extra nonzero part makes a version
        // greater, equal versions are not greater, and the first differing part decides 0.9.9
        // against 1.0.
        assertTrue(CommonUtils.isVersionGreater("1.0.10", "1.0.9"));
        assertTrue(CommonUtils.isVersionGreater("1.0.0.1", "1.0.0"));
        assertFalse(CommonUtils.isVersionGreater("1.0.0", "1.0.0"));
        assertFalse(CommonUtils.isVersionGreater("0.9.9", "1.0"));
        assertTrue(CommonUtils.isNewerThanAppVersion("V 1.0.1"));
    }

    @Test
    public void verifyFileMd5IgnoresCaseAndRefusesOtherOrMissingFiles() throws Exception {
        File file = File.createTempFile("apk", ".apk");
        Files.write(file.toPath(), "abc".getBytes());
        // md5() returns uppercase, so passing the lowercase digest shows that case is ignored; the
        // second call shows that a different file's digest is refused.
        assertTrue(AppUpdateHelper.verifyFileMd5(md5("abc").toLowerCase(), file));
        assertFalse(AppUpdateHelper.verifyFileMd5(md5("abd"), file));
        file.delete();
        // Once the file is deleted, even its correct digest gives false instead of an exception.
        assertFalse(AppUpdateHelper.verifyFileMd5(md5("abc"), file));
    }
}
