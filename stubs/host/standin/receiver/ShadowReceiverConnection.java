// Stand-in for the tyre receiver device: the USB serial chip in front of it, as a Robolectric shadow
// of UsbDeviceConnection (named in robolectric.properties shadows=). It takes over Robolectric's
// own ShadowUsbDeviceConnection, whose bulkTransfer sends everything out whatever the endpoint.
package standin.receiver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Bulk OUT feeds the bytes to the Receiver bound to the connection's device; bulk IN returns its
 * pending answer bytes. An FT232 (vendor 0x0403) starts every IN packet (max packet size of the
 * endpoint, 64) with 2 modem-status bytes and sends just those when it has nothing; the CH340-style
 * chip returns the bytes as they are (0 when none). A detached device fails every transfer (-1).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowReceiverConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private boolean closed;

    private UsbDevice device() {
        return ReflectionHelpers.getField(realConnection, "mDevice");
    }

    private Receiver receiver() {
        return closed ? null : Usb.receiverFor(device());
    }

    public boolean isClosed() {
        return closed;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return receiver() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        Receiver r = receiver();
        if (r == null) return -1;
        r.control(requestType, request, value, index, length);
        return buffer == null ? 0 : length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Receiver r = receiver();
        if (r == null || buffer == null) return -1;
        length = Math.min(length, buffer.length - offset);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            r.receive(buffer, offset, length);
            return length;
        }
        UsbDevice d = device();
        if (d == null || d.getVendorId() != Usb.FTDI_VENDOR) {
            return r.takePending(buffer, offset, length);
        }
        int packet = endpoint.getMaxPacketSize() > 2 ? endpoint.getMaxPacketSize() : 64;
        int n = 0;
        while (length - n >= 2) {
            buffer[offset + n] = 0x01; // modem status
            buffer[offset + n + 1] = 0x60; // line status: transmitter empty
            n += 2;
            int data = r.takePending(buffer, offset + n, Math.min(packet - 2, length - n));
            n += data;
            if (data < packet - 2) break; // a short packet ends the transfer
        }
        return n;
    }

    @Resetter
    public static void reset() {
        Usb.reset();
    }
}
