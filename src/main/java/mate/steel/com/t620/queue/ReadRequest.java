/*
 * Request that carries a byte array and a Boolean result callback.
 */
package mate.steel.com.t620.queue;

public class ReadRequest extends Request {
    byte[] data;
    ResultCallback<Boolean> callback;
}
