/*
 * Receives a request's raw response text or its error.
 */
package mate.steel.com.http;

public interface ResultListener {
    void onResponse(String response, int id);

    void onError(Exception e, int id);
}
