/*
 * Adapts Gson to ResponseParser by decoding JSON text into the class given at construction.
 */
package mate.steel.com.http;

import com.google.gson.Gson;

public class GsonParser<T> implements ResponseParser<T> {
    protected Class<T> clazz;

    public GsonParser(Class<T> tClass) {
        this.clazz = tClass;
    }

    public static <T> GsonParser<T> of(Class<T> clazz) {
        return new GsonParser<>(clazz);
    }

    @Override
    public T parse(String json) {
        // A new Gson is built on each call, and malformed JSON throws a Gson exception.
        return new Gson().fromJson(json, clazz);
    }
}
