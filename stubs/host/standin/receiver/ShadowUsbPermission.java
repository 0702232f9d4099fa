// Stand-in for Android's USB permission prompt (a system dialog), as a Robolectric shadow of
// UsbManager (named in robolectric.properties shadows=). Robolectric's own ShadowUsbManager has no
// requestPermission: here a device already permitted is answered at once, as the system does, and
// otherwise the request waits for the user's answer, given with Usb.answerPermission.
package standin.receiver;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermission extends ShadowUsbManager {
    static PendingIntent pending;
    static UsbDevice pendingDevice;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        if (hasPermission(device)) {
            Usb.sendPermission(pi, device, true);
        } else {
            pending = pi;
            pendingDevice = device;
        }
    }

    @Resetter
    public static void resetPending() {
        pending = null;
        pendingDevice = null;
    }
}
