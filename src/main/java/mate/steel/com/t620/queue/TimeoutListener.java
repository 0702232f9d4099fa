/*
 * Told by a TimeoutRequest when its timeout ends it.
 */
package mate.steel.com.t620.queue;

interface TimeoutListener {
    void onTimeout(TimeoutRequest request);
}
