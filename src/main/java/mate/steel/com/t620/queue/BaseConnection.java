/*
 * Passes connect, disconnect, read and listener calls through to a USB serial Presenter built in
 * the constructor, which sets it to 9600 baud, 8 data bits, 1 stop bit and parity 0. Every write
 * goes through writeThrottled. That method can keep a minimum gap between writes, logs each write
 * and hands the bytes to an optional data callback. Subclasses use the protected read and
 * writeThrottled methods.
 */
package mate.steel.com.t620.queue;

import android.content.Context;
import android.os.Bundle;

import mate.steel.com.t620.presenter.Callback;
import mate.steel.com.t620.presenter.Presenter;
import mate.steel.com.t620.utils.CommonUtils;

/**
 * @desc : A new connection layer to hide repeated logical
 */
public class BaseConnection {

    private Presenter connection;

    /**
     * A value of 0 turns throttling off; a positive value makes writeThrottled wait until that
     * many milliseconds have passed since the previous write.
     */
    private int minIntervalMs = 0;
    /**
     * Starting at -1 makes the first elapsed time larger than any interval, so the first write
     * never waits.
     */
    private long lastWriteMs = -1;// Write the time of the previous instruction(ms)
    private ResultCallback<byte[]> dataCallback;

    public BaseConnection(Context context, String usbPermissionAction, Callback listener, OpenResultListener openResultListener, boolean autoReconnect) {

        this.connection = new UsbSerialConnection(context, usbPermissionAction, listener, openResultListener, autoReconnect);
        Bundle initParams = new Bundle();
        initParams.putInt("UsbFT232Connecttion.EXTRA_INIT_BAUDRATE", 9600);
        initParams.putInt("UsbFT232Connecttion.EXTRA_INIT_DATA_BIT", 8);
        initParams.putInt("UsbFT232Connecttion.EXTRA_INIT_STOP_BIT", 1);
        initParams.putInt("UsbFT232Connecttion.EXTRA_INIT_PARITY", 0);

        connection.setInitParams(initParams);
    }

    public boolean disconnect(Object[] objects) {
        if (connection == null) return false;
        return connection.disconnect(objects);
    }

    /**
     * True if isConnected passes or connect succeeds.
     */
    public synchronized boolean ensureConnected() {
        // An open link is reused and connect is tried only when the check fails; being
        // synchronized, two callers cannot run the check and connect at the same time.
        if (isConnected(null)) return true;
        return connection.connect();
    }

    public boolean isConnected(Object[] params) {
        return connection.isConnected(params);
    }


    public void destroy() {
        if (connection == null) return;
        connection.onDestroy();
    }


    protected byte[] read() {
        return connection.read(null);
    }

    void setConnectionListener(Callback listener) {
        connection.setCallback(listener);
    }

    /**
     * write, keeping at least minIntervalMs between two writes
     */
    protected synchronized boolean writeThrottled(byte[] data) {
        try {
            if (minIntervalMs > 0) {
                // Example: with minIntervalMs 50 and the previous write 20 ms ago, elapsed is 20
                // and the thread sleeps 30 ms.
                long elapsed = System.currentTimeMillis() - lastWriteMs;
                if (elapsed < minIntervalMs) {
                    try {
                        Thread.currentThread().sleep(minIntervalMs - elapsed);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the write still goes ahead.
                        e.printStackTrace();
                    }
                }
            }
            // The time is taken before writing, so the gap is measured between the starts of
            // writes.
            lastWriteMs = System.currentTimeMillis();
            boolean result = connection.write(data);
            Logger.debug("write = " + CommonUtils.bytesToHex(data, true) + "\nresult = " + result);
            // The callback sees every attempted write, whether or not it succeeded.
            if (dataCallback != null) {
                dataCallback.accept(data);
            }
            return result;
        } catch (Exception e) {
            // Any failure while writing is reported as false instead of being thrown.
            e.printStackTrace();
            return false;
        }
    }

    public void setDataCallback(ResultCallback<byte[]> dataCallback) {
        this.dataCallback = dataCallback;
    }
}
