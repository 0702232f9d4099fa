/*
 * Concatenates appended text and, on sign, stores a shortened double MD5 as the key.
 */
package mate.steel.com.http.signed;

public class SignBuilder {
    private String text = "";
    private String key = "";

    // MD5 of the first 15 hex characters of the text's MD5.
    private static String shortMd5(String text) {
        if (text == null) return "";
        return Md5Util.md5(Md5Util.md5(text).substring(0, 15));
    }

    public SignBuilder append(String text) {
        // Appending null adds the text "null", following Java string concatenation.
        this.text = this.text + text;
        return this;
    }

    String getKey() {
        // sign must run first: the initial empty key makes substring throw
        // StringIndexOutOfBoundsException.
        return key.substring(0, 16);
    }

    public String sign() {
        key = shortMd5(text);
        return key;
    }
}
