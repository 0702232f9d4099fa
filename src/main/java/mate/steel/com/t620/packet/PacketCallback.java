package mate.steel.com.t620.packet;

/**
 * Gets each checksum-valid frame that the request's validator accepted.
 */
public interface PacketCallback {
    void onResponse(byte[] response);
}
