/*
 * Base for the USB serial drivers: it keeps the UsbManager, the open connection, the claimed
 * interface 0 and its bulk endpoints in protected fields that subclasses read. The expected order
 * is requestPermission, then connect, which calls open and sends setup through controlOut, then
 * read and write through bulkIn and bulkOut, with disconnect ending in close. open fills the
 * fields and close clears them, so a null connection means not connected, and bulkIn or bulkOut
 * then throw IOException.
 */
package mate.steel.com.t620.usb.driver;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * USB串口驱动基类。
 */
public abstract class UsbDriver {
    /** vendor request type: host to device */
    protected static final int REQTYPE_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    /**
     * TIMEOUT, in milliseconds, bounds control transfers and writes that give no timeout of their
     * own; READ_TIMEOUT stops a bulk read that finds no data from blocking longer than 50 ms.
     */
    protected static final int TIMEOUT = 1000;
    protected static final int READ_TIMEOUT = 50;

    /**
     * Set only by the one-argument constructor; with the empty one findDevice returns null, so
     * open fails and requestPermission does nothing.
     */
    protected UsbManager usbManager;
    protected UsbDevice device;
    protected UsbDeviceConnection connection;
    protected UsbInterface usbInterface;
    protected UsbEndpoint endpointIn;
    protected UsbEndpoint endpointOut;

    public UsbDriver() {
    }

    public UsbDriver(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /**
     * True if one of the drivers knows the device's vendor and product id.
     */
    public static boolean isSupportedDevice(UsbDevice device) {
        // Lets a caller test a device before building a driver; it only ORs the checks of the two
        // drivers.
        return Ft232Driver.isSupportedDevice(device) || ChipUsbDriver.isSupportedDevice(device);
    }

    /**
     * Compares the device's vendor and product id with each {vendor, product} pair; a null device
     * or an empty table gives false.
     */
    static boolean matches(UsbDevice device, int[][] ids) {
        if (device == null) return false;
        for (int[] id : ids) {
            if (device.getVendorId() == id[0] && device.getProductId() == id[1]) return true;
        }
        return false;
    }

    /**
     * 关闭连接，释放接口
     */
    public abstract boolean disconnect();

    /**
     * 打开设备并设置波特率、数据位、停止位、校验位
     */
    public abstract boolean connect(int baudRate, int dataBit, int stopBit, int parity);

    public abstract boolean isConnected();

    /**
     * 读取串口数据到buffer，返回读到的字节数
     */
    public abstract int read(byte[] buffer) throws IOException;

    public abstract void requestPermission(PendingIntent permissionIntent);

    /**
     * 把buffer写入串口，返回写入的字节数，失败返回负数
     */
    public abstract int write(byte[] buffer, int timeout) throws IOException;

    /**
     * The first attached device of the given ids, or null.
     */
    protected UsbDevice findDevice(int[][] ids) {
        // With several matching devices, the first in the manager's map iteration wins, and that
        // map has no set order.
        if (usbManager == null || usbManager.getDeviceList() == null) return null;
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            if (matches(d, ids)) return d;
        }
        return null;
    }

    protected void requestPermission(int[][] ids, PendingIntent permissionIntent) {
        UsbDevice d = findDevice(ids);
        // Nothing happens when no matching device is attached or permission is already held; the
        // answer arrives later through permissionIntent.
        if (d != null && !usbManager.hasPermission(d)) {
            usbManager.requestPermission(d, permissionIntent);
        }
    }

    /**
     * openDevice, claimInterface first, then the bulk IN/OUT endpoints of interface 0. Anything
     * missing closes again and returns false.
     */
    protected boolean open(int[][] ids) {
        // Closing an earlier connection first keeps at most one claimed interface per driver.
        if (connection != null) close();
        device = findDevice(ids);
        // Permission is checked up front; without it open returns false, so requestPermission must
        // have been called and granted first.
        if (device == null || device.getInterfaceCount() < 1 || !usbManager.hasPermission(device)) return false;
        connection = usbManager.openDevice(device);
        if (connection == null) return false;
        usbInterface = device.getInterface(0);
        // force true lets Android detach a kernel driver bound to the interface.
        if (!connection.claimInterface(usbInterface, true)) {
            close();
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            // Endpoints that are not bulk are skipped; among the bulk ones, the last IN and the
            // last non-IN found are kept.
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) endpointIn = ep;
            else endpointOut = ep;
        }
        if (endpointIn == null || endpointOut == null) {
            close();
            return false;
        }
        return true;
    }

    protected boolean controlOut(int request, int value, int index) {
        // A vendor OUT request with no data stage; a negative controlTransfer result, which marks
        // failure or timeout, gives false.
        return connection != null
                && connection.controlTransfer(REQTYPE_OUT, request, value, index, null, 0, TIMEOUT) >= 0;
    }

    protected boolean close() {
        // Works when nothing is open, then only clearing the fields; device is kept, and the
        // result is always true.
        if (connection != null) {
            if (usbInterface != null) connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        usbInterface = null;
        endpointIn = null;
        endpointOut = null;
        return true;
    }

    protected int bulkIn(byte[] buffer) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null || endpointIn == null) throw new IOException("not connected");
        // Fills up to buffer.length bytes and returns the count, or a negative value on error or
        // when nothing arrives within READ_TIMEOUT.
        return c.bulkTransfer(endpointIn, buffer, buffer.length, READ_TIMEOUT);
    }

    protected int bulkOut(byte[] data, int timeout) throws IOException {
        UsbDeviceConnection c = connection;
        if (c == null || endpointOut == null) throw new IOException("not connected");
        // A timeout of zero or less falls back to TIMEOUT.
        return c.bulkTransfer(endpointOut, data, data.length, timeout > 0 ? timeout : TIMEOUT);
    }
}
