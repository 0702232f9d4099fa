package mate.steel.com.t620.queue;

/**
 * Receives the raw chunks read from the serial port. For a request's own connection the result
 * tells whether the chunk completed a valid reply.
 */
public interface Connection {
    boolean onDataReceived(byte[] data);
}
