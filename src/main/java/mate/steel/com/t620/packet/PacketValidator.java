package mate.steel.com.t620.packet;

/**
 * Filters checksum-valid frames for a request-specific PacketParser.
 */
public abstract class PacketValidator {
    public abstract boolean validate(byte[] packet);
    /**
     * After a frame is posted, this value becomes the result of PacketParser.onDataReceived; the default
     * is true.
     */
    public boolean shouldContinue() {return true;}
}
