// Stand-in for the tyre receiver device: plugs it in and out under Robolectric (ShadowUsbManager),
// as an FT232 (0403:6001) or a CH340-style chip (1A86:7523), for tests and the start runner.
package standin.receiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;

/**
 * Keeps at most one attached device, mapped by device name to the Receiver that
 * ShadowReceiverConnection looks up through receiverFor, so after detach or reset that lookup
 * gives null and the connection's transfers fail. attach builds the descriptors by reflection,
 * registers the device with Robolectric's ShadowUsbManager and broadcasts the attach, while
 * answerPermission completes a request that ShadowUsbPermission has held back. After reset the
 * counter is back at 1 and is incremented before use, so the first device is named
 * /dev/bus/usb/001/002.
 */
public final class Usb {
    public static final int FTDI_VENDOR = 0x0403, FTDI_PRODUCT = 0x6001;
    public static final int CH340_VENDOR = 0x1A86, CH340_PRODUCT = 0x7523;

    private static final HashMap<String, Receiver> bound = new HashMap<>();
    private static UsbDevice attached;
    /** Each plug-in gets a new device number, as on a real bus. */
    private static int deviceNumber = 1;

    private Usb() {
    }

    /**
     * Builds the chip's UsbDevice (one vendor-class interface: bulk IN 0x81, bulk OUT 0x02, 64
     * bytes), adds it to the UsbManager with permission, powers receiver up (its unsent output is
     * dropped), binds it to the device and sends
     * ACTION_USB_DEVICE_ATTACHED. A device attached before is detached first.
     */
    public static synchronized UsbDevice attach(Context context, Receiver receiver, boolean ft232) {
        return attach(context, receiver, ft232, true);
    }

    /** As above; without permission the app's first request waits for answerPermission. */
    public static synchronized UsbDevice attach(Context context, Receiver receiver, boolean ft232, boolean permitted) {
        if (attached != null) detach(context);
        UsbEndpoint in = ReflectionHelpers.callConstructor(UsbEndpoint.class,
                ClassParameter.from(int.class, 0x81), ClassParameter.from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK),
                ClassParameter.from(int.class, 64), ClassParameter.from(int.class, 0));
        UsbEndpoint out = ReflectionHelpers.callConstructor(UsbEndpoint.class,
                ClassParameter.from(int.class, 0x02), ClassParameter.from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK),
                ClassParameter.from(int.class, 64), ClassParameter.from(int.class, 0));
        UsbInterface intf = ReflectionHelpers.callConstructor(UsbInterface.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, UsbConstants.USB_CLASS_VENDOR_SPEC),
                ClassParameter.from(int.class, ft232 ? 0xFF : 0x01), ClassParameter.from(int.class, ft232 ? 0xFF : 0x02));
        ReflectionHelpers.callInstanceMethod(intf, "setEndpoints",
                ClassParameter.from(Parcelable[].class, new Parcelable[]{in, out}));
        UsbConfiguration config = ReflectionHelpers.callConstructor(UsbConfiguration.class,
                ClassParameter.from(int.class, 1), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 0x80), ClassParameter.from(int.class, 50));
        ReflectionHelpers.callInstanceMethod(config, "setInterfaces",
                ClassParameter.from(Parcelable[].class, new Parcelable[]{intf}));
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, String.format("/dev/bus/usb/001/%03d", ++deviceNumber)),
                ClassParameter.from(int.class, ft232 ? FTDI_VENDOR : CH340_VENDOR),
                ClassParameter.from(int.class, ft232 ? FTDI_PRODUCT : CH340_PRODUCT),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, ft232 ? "FTDI" : "QinHeng Electronics"),
                ClassParameter.from(String.class, ft232 ? "FT232R USB UART" : "USB Serial"),
                ClassParameter.from(String.class, ft232 ? "6.00" : "2.64"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{config}),
                ClassParameter.from(android.hardware.usb.IUsbSerialReader.class, new android.hardware.usb.IUsbSerialReader.Default()),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        Shadows.shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permitted);
        receiver.powerUp();
        bound.put(device.getDeviceName(), receiver);
        attached = device;
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Removes the attached device (its connections then fail) and sends ACTION_USB_DEVICE_DETACHED. */
    public static synchronized void detach(Context context) {
        UsbDevice device = attached;
        if (device == null) return;
        attached = null;
        bound.remove(device.getDeviceName());
        Shadows.shadowOf(usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The user's answer to the app's pending USB permission request; false when none is pending. */
    public static synchronized boolean answerPermission(Context context, boolean allow) {
        PendingIntent pi = ShadowUsbPermission.pending;
        UsbDevice device = ShadowUsbPermission.pendingDevice;
        ShadowUsbPermission.resetPending();
        if (pi == null) return false;
        if (allow) {
            ShadowUsbManager shadow = Shadows.shadowOf(usbManager(context));
            shadow.addOrUpdateUsbDevice(device, true);
        }
        sendPermission(pi, device, allow);
        return true;
    }

    static void sendPermission(PendingIntent pi, UsbDevice device, boolean granted) {
        try {
            pi.send(org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device attached now, or null. */
    public static synchronized UsbDevice attached() {
        return attached;
    }

    static synchronized Receiver receiverFor(UsbDevice device) {
        return device == null ? null : bound.get(device.getDeviceName());
    }

    static synchronized void reset() {
        bound.clear();
        attached = null;
        deviceNumber = 1;
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }
}
