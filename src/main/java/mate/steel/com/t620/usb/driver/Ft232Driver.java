/*
 * Drives an FT232 adapter through the base class: connect opens it and sends reset, baud divisor
 * and data format requests, closing again if any of them fails; read drops the status bytes at the
 * head of each IN packet, and write goes straight to bulk OUT.
 */
package mate.steel.com.t620.usb.driver;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * FTDI FT232 (0403:6001)
 */
public class Ft232Driver extends UsbDriver {
    private static final int[][] IDS = {{0x0403, 0x6001}};
    private static final int SIO_RESET = 0x00;
    private static final int SIO_SET_BAUD_RATE = 0x03;
    private static final int SIO_SET_DATA = 0x04;
    /** 每个IN包前2字节是modem状态 */
    private static final int STATUS_LENGTH = 2;

    public Ft232Driver(UsbManager usbManager) {
        super(usbManager);
    }

    public static boolean isSupportedDevice(UsbDevice device) {
        return matches(device, IDS);
    }

    @Override
    public boolean disconnect() {
        return close();
    }

    /**
     * stopBit comes as 0 (1 stop bit) or 0x1000 (2), parity as 0, 0x100 (odd) or 0x200 (even),
     * which are the bits of the FTDI data request.
     */
    @Override
    public synchronized boolean connect(int baudRate, int dataBit, int stopBit, int parity) {
        if (!open(IDS)) return false;
        // Value carries the low 16 bits of the divisor and index the bits above, because the coded
        // fraction can reach bit 16; for example 115200 gives divisor3 208, so value 0x1A and
        // index 0, and 8 data bits with even parity (0x200) and 1 stop bit send 0x208.
        if (controlOut(SIO_RESET, 0, 0)
                && controlOut(SIO_SET_BAUD_RATE, divisor(baudRate) & 0xFFFF, divisor(baudRate) >>> 16)
                && controlOut(SIO_SET_DATA, dataBit | parity | stopBit, 0)) {
            return true;
        }
        close();
        return false;
    }

    /**
     * FT232BM/R divisor of the 3 MHz base clock, eighths coded in bits 14-16. 9600 gives 0x4138.
     */
    static int divisor(int baudRate) {
        final int[] frac = {0, 3, 2, 4, 1, 5, 6, 7};
        // divisor3 is 24000000/baud in eighths, rounded to the nearest, since adding baudRate
        // before dividing by 2*baudRate adds one half; its low 3 bits pick a code from frac and
        // the rest is the whole part.
        int divisor3 = (48000000 + baudRate) / (2 * baudRate);
        int divisor = (divisor3 >> 3) | (frac[divisor3 & 7] << 14);
        // divisor3 of 8 (about 3000000 baud) and of 12 (2000000 baud) come out as 1 and 0x4001,
        // and are sent as 0 and 1 instead.
        if (divisor == 1) return 0;
        if (divisor == 0x4001) return 1;
        return divisor;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    /**
     * Reads and drops the 2 status bytes at the start of each packet.
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        byte[] raw = new byte[buffer.length];
        int len = bulkIn(raw);
        if (len < 0) return len;
        // The fallback keeps the step above the status length, so the loop always advances.
        int packetSize = endpointIn == null || endpointIn.getMaxPacketSize() <= STATUS_LENGTH
                ? 64 : endpointIn.getMaxPacketSize();
        int count = 0;
        // Each packetSize slice of raw is one USB packet; len 130 with 64-byte packets gives
        // slices 0-63, 64-127 and 128-129, which hold 62, 62 and 0 data bytes, so count stays
        // below len and fits buffer.
        for (int start = 0; start < len; start += packetSize) {
            int end = Math.min(start + packetSize, len);
            for (int i = start + STATUS_LENGTH; i < end; i++) {
                buffer[count++] = raw[i];
            }
        }
        return count;
    }

    @Override
    public void requestPermission(PendingIntent permissionIntent) {
        requestPermission(IDS, permissionIntent);
    }

    @Override
    public int write(byte[] buffer, int timeout) throws IOException {
        return bulkOut(buffer, timeout);
    }
}
