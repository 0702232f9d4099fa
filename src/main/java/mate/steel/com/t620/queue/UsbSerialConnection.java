/*
 * Wraps a USB serial driver behind the Presenter interface. The constructor builds a driver
 * dispatcher and registers a broadcast receiver for device attach, device detach and permission
 * results. That receiver can reconnect on attach and disconnect on detach. Serial settings are
 * only stored when set. They are checked, and stop bits converted, inside connect, which reports a
 * start and then exactly one success or failure to the Callback. read and write pass bytes
 * straight through the driver, and onDestroy unregisters the receiver.
 */
package mate.steel.com.t620.queue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import mate.steel.com.t620.presenter.Callback;
import mate.steel.com.t620.presenter.Presenter;
import mate.steel.com.t620.usb.driver.ChipUsbDriver;
import mate.steel.com.t620.usb.driver.Ft232Driver;
import mate.steel.com.t620.usb.driver.UsbDriver;

/**
 * Usb串口连接类
 */
class UsbSerialConnection implements Presenter {
    /**
     * Static, so a non-null action given to any constructor replaces it for every instance and for
     * the receiver's matching.
     */
    public static String usbPermissionAction = UsbSerialConnection.class.getName() + ".UsbFT232Connecttion.ACTION_USB_PERMISSION";
    private static final String logTag = UsbSerialConnection.class.getSimpleName();
    //连接rate时的一些参数设置，这里采用默认值
    private int baudRate = 9600;
    private int dataBits = 8;
    private int parity = 0;
    /**
     * Holds the caller's 1 or 2 until the next validated connect, which overwrites it with the
     * converted driver value.
     */
    private int stopBits = 1;
    private Context appContext;
    private Callback listener;
    private final OpenResultListener permissionCallback;
    private final boolean autoReconnect;
    /**
     * Reused by every read; read copies the bytes out, so callers never hold this array.
     */
    private byte[] readBuffer = new byte[1024];
    /**
     * Shared zero-length result returned whenever the driver reports a negative length.
     */
    private byte[] emptyBuffer = new byte[0];
    private UsbDriver usbDriver;

    public UsbSerialConnection(Context context,
                               String usbPermissionAction,
                               Callback connectionListener,
                               OpenResultListener permissionCallback,
                               boolean autoReconnect) {
        listener = connectionListener;
        this.permissionCallback = permissionCallback;
        this.autoReconnect = autoReconnect;
        // The receiver is registered on this application context, and onDestroy unregisters it
        // from the same context.
        appContext = context.getApplicationContext();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The only place this field is assigned, so the null checks elsewhere only guard against
        // this construction step failing.
        usbDriver = new UsbDriverDispatcher(appContext, usbManager);

        // Must run before the filter is built, so the receiver listens for the replaced action
        // rather than the default one.
        if (usbPermissionAction != null) {
            UsbSerialConnection.usbPermissionAction = usbPermissionAction;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbSerialConnection.usbPermissionAction);
        // Stays registered until onDestroy, so attach and detach events keep arriving between
        // connects.
        appContext.registerReceiver(usbReceiver, filter);
    }

    /**
     * On attach, it reconnects only when autoReconnect is on and isConnected reports no live
     * connection. On detach, it reports a disconnect only if a connection was live, so repeated
     * events for one device do nothing.
     */
    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDriver != null && UsbDriver.isSupportedDevice(device)) {
                    if (autoReconnect) {
                        if (!isConnected(null)) {
                            connect();
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDriver != null && UsbDriver.isSupportedDevice(device)) {
                    if (isConnected(null)) {
                        Logger.e(">>>>>>>>>>>USB断开<<<<<<<<<<<");
                        disconnect(null);
                    }
                }
            } else if (usbPermissionAction.equals(action)) {
                // Locks on the receiver object, not on this connection, so it does not exclude
                // connect.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {//USB已获得访问权限
                            if (permissionCallback != null) {
                                permissionCallback.onResult(true);
                            }
                        }
                    } else {//USB访问被拒绝了
                        Log.d(logTag, "permission denied for device " + device);
                        if (permissionCallback != null) {
                            permissionCallback.onResult(false);
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns false at the first invalid setting and logs which one failed. It has a side effect:
     * valid stop bits 1 or 2 are rewritten in place.
     */
    private final boolean isConfigValid() {
        //检查波特率是否合法
        switch (baudRate) {
            case 4800:
            case 9600:
            case 19200:
            case 38400:
            case 57600:
            case 115200:
            case 230400:
                break;
            default:
                Log.e(logTag, ">>>>>>>>>>>mBaudrate is wrong");
                return false;
        }
        //检查数据位是否合法
        if (dataBits != 5
                && dataBits != 6
                && dataBits != 7
                && dataBits != 8) {
            Log.e(logTag, ">>>>>>>>>>>mDataBits is wrong");
            return false;
        }
        //检查停止位是否合法，1和2会被转换为驱动使用的取值
        switch (stopBits) {
            case 1:
                // Example: stopBits 2 becomes 4096 on the first connect. Because 0 and 4096 are
                // also accepted, a later connect passes the check with the value unchanged.
                stopBits = 0;
                break;
            case 2:
                stopBits = 4096;
                break;
            case 0:
            case 4096:
                break;
            default:
                Log.e(logTag, ">>>>>>>>>>>mStopBits is wrong");
                return false;

        }
        //检查奇偶校验是否合法
        switch (parity) {
            case 0:
            case 256:
            case 512:
                break;
            default:
                Log.e(logTag, ">>>>>>>>>>>mParity is wrong");
                return false;
        }
        return true;
    }

    @Override
    public void setCallback(Callback callback) {
        // Takes effect for the next connect or disconnect event, including those raised by the
        // receiver.
        this.listener = callback;
    }

    @Override
    public final boolean isConnected(Object[] values) {
        // Without a driver the link counts as down, so an attach event would then attempt a
        // connect.
        if (usbDriver == null) {
            return false;
        }
        return usbDriver.isConnected();
    }

    @Override
    public final void setInitParams(Bundle params) {
        // A null bundle keeps the current settings. Missing keys fall back to 9600, 8, 1 and 0,
        // the same values as the field defaults.
        if (params != null) {
            setSerialParams(params.getInt("UsbFT232Connecttion.EXTRA_INIT_BAUDRATE", 9600)
                    , params.getInt("UsbFT232Connecttion.EXTRA_INIT_DATA_BIT", 8)
                    , params.getInt("UsbFT232Connecttion.EXTRA_INIT_STOP_BIT", 1)
                    , params.getInt("UsbFT232Connecttion.EXTRA_INIT_PARITY", 0));
        }
    }

    @Override
    public final synchronized boolean connect() {
        if (listener != null) {
            listener.onStartConnect();
        }
        // Validation, and with it stop-bit conversion, runs only for these two driver types. Any
        // other driver receives the raw stored values.
        if (usbDriver instanceof Ft232Driver || usbDriver instanceof ChipUsbDriver) {
            if (!isConfigValid()) {
                if (listener != null) {
                    listener.onConnectFail();
                }
                return false;
            }
        }
        // A null driver fails the instanceof test above, so it skips validation and is reported as
        // a failure here.
        if (usbDriver == null || !usbDriver.connect(baudRate, dataBits, stopBits, parity)) {
            if (listener != null) {
                listener.onConnectFail();
            }
            return false;
        }
        if (listener != null) {
            listener.onConnectSuccess();
        }
        return true;
    }

    @Override
    public final boolean disconnect(Object[] commands) {
        if (usbDriver != null) {
            usbDriver.disconnect();
        }
        if (listener != null) {
            listener.onDisconnect();
        }
        return true;
    }

    /**
     * No validation happens here. Values are checked, and stop bits converted, on the next
     * connect.
     */
    public final void setSerialParams(int baudRate, int dataBits, int stopBits, int parity) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    @Override
    public final void onDestroy() {
        if (appContext == null) {
            return;
        }
        appContext.unregisterReceiver(usbReceiver);
        // A second destroy, e.g. the service's onCreate after its onDestroy, finds nothing to undo.
        appContext = null;
    }

    /**
     * 从串口读取数据
     */
    @Override
    public final byte[] read(byte[] buffer) {
        // Returns null when there is no driver or the driver throws. It returns an empty array
        // when the length is negative, and otherwise a new array of exactly the bytes read.
        if (usbDriver == null) {
            return null;
        }
        // Zeroing first means stale bytes from an earlier, longer read never sit in the unread
        // tail.
        Arrays.fill(readBuffer, (byte) 0);
        int len = 0;
        try {
            len = usbDriver.read(readBuffer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (len < 0) return emptyBuffer;
        // Example: the driver reports 5, so a 5-byte copy of readBuffer[0..4] is returned. A
        // length of 0 yields a fresh empty array.
        byte buff[] = new byte[len];
        for (int i = 0; i < len; i++) {
            buff[i] = readBuffer[i];
        }
        return buff;
    }

    @Override
    public final boolean write(byte[] buffer) throws IOException {
        // Success means the driver's returned length is zero or more. A null buffer or a missing
        // driver returns false without calling the driver.
        if (buffer != null && usbDriver != null) {//确认usb驱动存在的情况下才写入数据
            int len = usbDriver.write(buffer, -1);
            return len >= 0;
        }
        Log.e(logTag, ">>>>write data fail because data is null<<<<");
        return false;
    }
}
