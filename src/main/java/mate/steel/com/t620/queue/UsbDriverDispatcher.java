/*
 * Presents whichever of two chip drivers matches an attached device as one UsbDriver. connect
 * picks the driver, requests USB permission through a broadcast PendingIntent and opens the port;
 * the other calls forward to the chosen driver. Driver objects are cached by class name, so
 * switching between chip types reuses earlier instances. Until a driver is chosen, disconnect and
 * isConnected return false and read and write return -1.
 */
package mate.steel.com.t620.queue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;

import mate.steel.com.t620.usb.driver.ChipUsbDriver;
import mate.steel.com.t620.usb.driver.Ft232Driver;
import mate.steel.com.t620.usb.driver.UsbDriver;

public class UsbDriverDispatcher extends UsbDriver {
    private Context context;
    private UsbManager usbManager;
    private UsbDriver driver;
    /**
     * Keyed by simple class name, so at most one instance of each driver type is created.
     */
    private HashMap<String, UsbDriver> driverCache = new HashMap<>();

    public UsbDriverDispatcher(Context context, UsbManager usbManager) {
        this.context = context;
        this.usbManager = usbManager;
    }

    /**
     * Lets callers filter devices before any driver is chosen.
     */
    public static boolean isSupportedDevice(UsbDevice device) {
        return ChipUsbDriver.isSupportedDevice(device) || Ft232Driver.isSupportedDevice(device);
    }


    private PendingIntent createPermissionIntent(int requestCode) {
        // FLAG_ONE_SHOT lets the intent be sent once, and connect builds a new one on each call.
        Intent intent = new Intent(UsbSerialConnection.usbPermissionAction);
        // Mutable, since the system adds the device and the grant to it; Android 12 needs the flag.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
    }



    /**
     * The first supported device wins, in the map's iteration order, and each device is tested for
     * the chip driver before the Ft232 one. A driver of the matching type that is already selected
     * is kept. Returns false when no device is supported, and leaves the current driver untouched.
     */
    private boolean selectDriver() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null) return false;
        for (UsbDevice device : deviceList.values()) {
            if (ChipUsbDriver.isSupportedDevice(device)) {
                if (driver instanceof ChipUsbDriver) {
                } else {
                    driver = driverCache.get(ChipUsbDriver.class.getSimpleName());
                    if (driver == null) {
                        driver = new ChipUsbDriver(usbManager);
                        driverCache.put(ChipUsbDriver.class.getSimpleName(), driver);
                    }
                }
                return true;
            } else if (Ft232Driver.isSupportedDevice(device)) {
                if (driver instanceof Ft232Driver) {

                } else {
                    driver = driverCache.get(Ft232Driver.class.getSimpleName());
                    if (driver == null) {
                        driver = new Ft232Driver(usbManager);
                        driverCache.put(Ft232Driver.class.getSimpleName(), driver);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean disconnect() {
        if (driver == null) {
            return false;
        }
        return driver.disconnect();
    }

    @Override
    public boolean connect(int baudRate, int dataBit, int stopBit, int parity) {
        // Also returns false when the port is already open, so false does not always mean failure.
        if (isConnected()) {
            return false;
        }
        // The result is ignored, so if no supported device is attached now, a driver chosen
        // earlier is used.
        selectDriver();
        if (driver == null) return false;
        // A request code from 0 to 99: Math.random() times 100, truncated.
        int requestCode = (int) (Math.random() * 100);
        driver.requestPermission(createPermissionIntent(requestCode));
        return driver.connect(baudRate, dataBit, stopBit, parity);
    }

    @Override
    public boolean isConnected() {
        if (driver == null) {
            return false;
        }
        return driver.isConnected();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // No driver gives -1, the same value write returns.
        if (driver == null) return -1;
        return driver.read(buffer);
    }

    @Override
    public void requestPermission(PendingIntent permissionIntent) {
        if (driver == null) return;
        driver.requestPermission(permissionIntent);
    }

    @Override
    public int write(byte[] buffer, int timeout) throws IOException {
        if (driver == null) return -1;
        return driver.write(buffer, timeout);
    }
}
