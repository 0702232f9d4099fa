/*
 * Builds one outgoing frame around a payload; an empty payload gives AA 41 A1 05 91, because
 * AA+41+A1+05 = 0x191 and only the low byte is kept.
 */
package mate.steel.com.t620.utils;

/**
 * 组帧：AA 41 A1 LEN 数据 SUM。LEN为整帧长度，SUM为之前所有字节和的低字节。
 * 例如数据 11 组成 AA 41 A1 06 11 A3
 */
public class ByteUtils {
    public static byte[] buildPacket(byte[] payload) {
        int length = payload.length + 5;
        byte[] packet = new byte[length];
        packet[0] = (byte) 0xAA;
        packet[1] = (byte) 0x41;
        packet[2] = (byte) 0xA1;
        packet[3] = (byte) length;
        System.arraycopy(payload, 0, packet, 4, payload.length);
        byte sum = 0;
        for (int i = 0; i < length - 1; i++) {
            sum += packet[i];
        }
        packet[length - 1] = sum;
        return packet;
    }
}
