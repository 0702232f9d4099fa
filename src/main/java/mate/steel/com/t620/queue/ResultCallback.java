/*
 * Callback that receives one result value.
 */
package mate.steel.com.t620.queue;

public interface ResultCallback<T> {
    void accept(T result);
}
