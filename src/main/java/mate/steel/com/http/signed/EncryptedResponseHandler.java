/*
 * Response handler whose data field holds encrypted text. It percent-decodes that text and
 * AES-decrypts it with one key used as both key and IV, then hands it to the shared parsing.
 */
package mate.steel.com.http.signed;

import mate.steel.com.http.AesCipher;
import mate.steel.com.http.ResponseParser;
import mate.steel.com.http.TextCodec;

public class EncryptedResponseHandler<T> extends ResponseHandler<T> {
    protected String key;

    public EncryptedResponseHandler(String key, ResponseParser<T> parser) {
        this.key = key;
        this.parser = parser;
    }

    @Override
    protected String getRawData() {
        // The data field must be a JSON string: Gson maps a string to String when Object.class is
        // requested.
        String text = (String) rawData;
        text = TextCodec.decodeUrlSafe(text);
        return AesCipher.decrypt(text, key, key);
    }

    @Override
    protected void parseData() {
        // msg is cast to String, so a non-string msg throws here.
        message = (String) rawMessage;
        super.parseData();
    }
}
