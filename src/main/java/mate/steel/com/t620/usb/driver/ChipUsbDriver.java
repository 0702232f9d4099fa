/*
 * Serial driver for two USB vendor/product ID pairs, built on the UsbDriver base class. connect
 * opens the device, then sends an init request, the baud rate, the line settings and the modem
 * control lines in that order; if any transfer fails, it closes the device and reports false.
 * Reading and writing pass straight through to the base class's bulk transfers.
 */
package mate.steel.com.t620.usb.driver;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * WCH CH340/CH341 (1A86:7523, 1A86:5523)
 */
public class ChipUsbDriver extends UsbDriver {
    private static final int[][] IDS = {{0x1A86, 0x7523}, {0x1A86, 0x5523}};
    private static final int REQ_WRITE_REG = 0x9A;
    private static final int REQ_SERIAL_INIT = 0xA1;
    private static final int REQ_MODEM_CTRL = 0xA4;
    private static final int LCR_ENABLE_RX_TX = 0xC0;
    /** DTR 0x20, RTS 0x40, sent inverted */
    private static final int MODEM_DTR_RTS = 0x20 | 0x40;

    public ChipUsbDriver(UsbManager usbManager) {
        super(usbManager);
    }

    /**
     * Tests the device against the same ID table that connect and requestPermission use.
     */
    public static boolean isSupportedDevice(UsbDevice device) {
        return matches(device, IDS);
    }

    @Override
    public boolean disconnect() {
        return close();
    }

    /**
     * stopBit 0/0x1000 and parity 0/0x100 (odd)/0x200 (even) are mapped onto the line control
     * register.
     */
    @Override
    public synchronized boolean connect(int baudRate, int dataBit, int stopBit, int parity) {
        if (!open(IDS)) return false;
        // Data bits are stored as dataBit - 5, so 8 bits gives 0xC3; with even parity and stopBit
        // 4096 the value becomes 0xDF.
        int lcr = LCR_ENABLE_RX_TX | (dataBit - 5);
        if (parity == 256) lcr |= 0x08;
        if (parity == 512) lcr |= 0x18;
        if (stopBit == 4096) lcr |= 0x04;
        // Each && stops at the first failing transfer, so later settings are not sent after a
        // failure.
        if (controlOut(REQ_SERIAL_INIT, 0, 0)
                && setBaudRate(baudRate)
                && controlOut(REQ_WRITE_REG, 0x2518, lcr)
                && controlOut(REQ_MODEM_CTRL, ~MODEM_DTR_RTS & 0xFFFF, 0)) {
            return true;
        }
        // Releases the device opened above, so a failed connect does not leave it open.
        close();
        return false;
    }

    /**
     * Prescaler/divisor registers 0x12/0x13 and 0x0F/0x2C.
     */
    private boolean setBaudRate(int baudRate) {
        // baudRate must be positive; zero makes this division throw ArithmeticException.
        long factor = 1532620800L / baudRate;
        int divisor = 3;
        // For 9600, factor 159648 exceeds 0xFFF0, so one shift by 3 gives 19956 and divisor 2.
        while (factor > 0xFFF0 && divisor > 0) {
            factor >>= 3;
            divisor--;
        }
        // Continuing the 9600 case, factor becomes 45580 (0xB20C) and divisor 0x82, so the writes
        // send 0xB282 and then 0x0C.
        factor = 0x10000 - factor;
        divisor |= 0x80;
        return controlOut(REQ_WRITE_REG, 0x1312, (int) (factor & 0xFF00) | divisor)
                && controlOut(REQ_WRITE_REG, 0x0F2C, (int) (factor & 0xFF));
    }

    @Override
    public boolean isConnected() {
        // Reports connected whenever the base class's connection field is non-null.
        return connection != null;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return bulkIn(buffer);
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
