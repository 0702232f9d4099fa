/*
 * Receives a boolean result when an open attempt ends.
 */
package mate.steel.com.t620.queue;

public interface OpenResultListener {
    void onResult(boolean result);
}
