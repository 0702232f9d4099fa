/*
 * Collects request fields and turns them into an encrypted "word". Values are quote-escaped on
 * put. buildWord joins the map into a query string through MapUtils, AES-encrypts it with a key
 * chosen by the build flavour, and percent-encodes the Base64 characters.
 */
package mate.steel.com.http.signed;

import android.annotation.SuppressLint;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import java.util.HashMap;
import java.util.Map;

import mate.steel.com.http.AesCipher;
import mate.steel.com.http.TextCodec;
import mate.steel.com.t620.utils.AppPrefs;
import mate.steel.com.t620.utils.DeviceUtils2;
import mate.steel.com.t620.utils.MapUtils;

public class ParamsBuilder {
    @SuppressLint("HardwareIds")
    public static String getImei() {
        return DeviceUtils2.getImei(Utils.getApp());
    }

    /**
     * A HashMap, so a repeated name replaces the earlier value.
     */
    Map<String, String> params = new HashMap<>();

    /**
     * The key is also used as the IV by the two-argument encrypt, so its bytes must be 16 long.
     */
    protected String getKey() {
        if (AppPrefs.isAppFormal()) {
            return "YOUR_MAIN_KEY_16";
        } else {
            return "YOUR_UAT_KEY_016";
        }
    }

    public String buildWord() {

        String query = MapUtils.toQueryString(params);
        LogUtils.d("word------------------------>" + query);

        // If encryption fails, encrypt returns null and encodeUrlSafe passes the null through
        // unchanged.
        return TextCodec.encodeUrlSafe(AesCipher.encrypt(query, getKey()));
    }

    public ParamsBuilder put(String key, String value) {
        // A null value stays null, because escapeQuotes returns empty or null input as it is.
        params.put(key, TextCodec.escapeQuotes(value));
        return this;
    }

    public ParamsBuilder checkKey(String checkKey) {
        return put("CheckKey", checkKey);
    }

    public ParamsBuilder addImei() {

        return put("IMEI", getImei());
    }

    public ParamsBuilder addSystemType() {
        return put("systemtype", "Android");
    }

    public ParamsBuilder addTp(String tp) {
        return put("Tp", tp);
    }
}
