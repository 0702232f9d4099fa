/*
 * Write request, built with chained setConnection, holding data, its connection and a Boolean
 * result callback.
 */
package mate.steel.com.t620.queue;

public class WriteRequest extends TimeoutRequest {
    byte[] data;
    Connection connection;
    ResultCallback<Boolean> resultCallback;

    public WriteRequest setConnection(Connection connection) {
        this.connection = connection;
        return this;
    }


}
