/*
 * String substitutions for the request and response text: percent-encoding of the Base64
 * characters +, = and /, and quote escaping.
 */
package mate.steel.com.http;

import android.text.TextUtils;

public class TextCodec {

    private static String escapeBackslash(String value) {
        return value.replace("\\", "\\\\");
    }

    public static String encodeUrlSafe(String text) {
        // Null or empty input is returned unchanged, which also lets a null encrypt result pass
        // through.
        if (TextUtils.isEmpty(text)) return text;
        return text.replace("+", "%2B")
                .replace("=", "%3D")
                .replace("/", "%2F");
    }

    public static String decodeUrlSafe(String text) {
        if (TextUtils.isEmpty(text)) return text;
        return text.replace("%2B", "+")
                .replace("%3D", "=")
                .replace("%2F", "/");
    }

    /**
     * Example: a"b\c becomes a%22b\\c, because quotes are encoded before backslashes are doubled.
     */
    public static String escapeQuotes(String text) {
        if (TextUtils.isEmpty(text)) return text;
        text = text.replace("\"", "%22");
        return escapeBackslash(text);
    }

    /**
     * Example: a%22b becomes a\"b. Backslashes are doubled first, so the backslash added before
     * the quote is not doubled again.
     */
    public static String unescapeQuotes(String text) {
        if (TextUtils.isEmpty(text)) return text;
        text = escapeBackslash(text);
        return text.replace("%22", "\\\"");
    }
}
