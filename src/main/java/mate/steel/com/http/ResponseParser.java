/*
 * Turns response JSON text into a typed value.
 */
package mate.steel.com.http;

public interface ResponseParser<T> {
    T parse(String json);
}
