/*
 * Runs DeviceLink against a silent Receiver, so no request ever gets an answer and only timeouts
 * and disconnects can settle each request. It also checks that UsbDriverDispatcher picks the FT232
 * or CH340 driver for the attached device, judged by the control requests each driver sends. Each
 * test instance gets a fresh failures list, which records the names of requests that reported
 * failure.
 */
package mate.steel.com.t620.queue;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mate.steel.com.t620.AppRun;
import mate.steel.com.t620.packet.PacketCallback;
import mate.steel.com.t620.packet.PacketValidator;
import mate.steel.com.t620.service2.DeviceLink;
import mate.steel.com.t620.usb.driver.ChipUsbDriver;
import mate.steel.com.t620.usb.driver.Ft232Driver;
import mate.steel.com.t620.utils.ByteUtils;
import standin.receiver.Receiver;
import standin.receiver.Usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The request queue's timeout and cancel rules, and the choice of chip driver. */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {
    private DeviceLink link;

    @After
    public void tearDown() {
        if (link != null) link.destroy();
        AppRun.tearDown();
    }

    private final List<String> failures = new ArrayList<>();

    private WriteRequest send(final String name, int type) {
        // The validator accepts any reply and there is no packet callback, so only the failure
        // callback, which logs the name, can be observed; send(1000) sets a 1000 ms timeout.
        WriteRequest request = link.sendPacket(ByteUtils.buildPacket(new byte[] {(byte) type}), new PacketValidator() {
            @Override
            public boolean validate(byte[] response) {
                return true;
            }
        }, (PacketCallback) null);
        request.setOnFailure(new ResultCallback<Boolean>() {
            @Override
            public void accept(Boolean value) {
                failures.add(name);
            }
        });
        request.send(1000);
        return request;
    }

    private Receiver silentReceiverOnLink() {
        Application app = AppRun.prepare();
        Receiver receiver = new Receiver();
        receiver.silent = true;
        Usb.attach(app, receiver, true);
        // ensureConnected must succeed before anything is sent; the 100 ms run lets the link
        // settle so later timings start close to zero.
        link = new DeviceLink(app, null, null, null, true);
        assertTrue(link.ensureConnected());
        AppRun.run(100);
        return receiver;
    }

    @Test
    public void oneRequestAtATimeAndATimeoutFreesTheQueue() {
        Receiver receiver = silentReceiverOnLink();
        send("first", 0x11);
        send("second", 0x71);
        // At 500 ms the first request is still pending, so the second waits and only one frame has
        // gone out.
        AppRun.run(500);
        assertEquals(1, receiver.received().size());
        // By 1300 ms the first request has timed out at 1000 ms and freed the queue. The second
        // has been sent, with its type 0x71 at byte 4 of the frame, and its own 1000 ms have not
        // run out, so only first has failed.
        AppRun.run(800);
        assertEquals(2, receiver.received().size());
        assertEquals(0x71, receiver.received().get(1)[4]);
        assertEquals("[first]", failures.toString());
    }

    @Test
    public void aDisconnectTellsOnlyTheCurrentUnfinishedRequest() {
        Receiver receiver = silentReceiverOnLink();
        send("current", 0x11);
        send("waiting", 0x71);
        AppRun.run(300);
        // Detaching at 300 ms fails only the request in flight; the waiting one is never sent and
        // never told, even after 2000 ms more.
        Usb.detach(AppRun.prepare());
        AppRun.run(2000);
        assertEquals("[current]", failures.toString());
        assertEquals(1, receiver.received().size());
    }

    @Test
    public void theDispatcherPicksTheDriverByVendorAndProductId() {
        Application app = AppRun.prepare();
        UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        for (boolean ft232 : new boolean[] {true, false}) {
            Receiver receiver = new Receiver();
            Usb.attach(app, receiver, ft232);
            UsbDriverDispatcher dispatcher = new UsbDriverDispatcher(app, manager);
            // Both chips are opened at 9600 baud with 8 data bits and the last two settings at
            // zero.
            assertTrue(dispatcher.connect(9600, 8, 0, 0));
            assertTrue(ft232 ? Ft232Driver.isSupportedDevice(Usb.attached()) : ChipUsbDriver.isSupportedDevice(Usb.attached()));
            // FT232: baud (0x03) 9600 = 0x4138; the CH340 serial init is 0xA1
            boolean ftdiBaud = false, chInit = false;
            for (int[] r : receiver.controlRequests()) {
                ftdiBaud |= r[1] == 0x03 && r[2] == 0x4138;
                chInit |= r[1] == 0xA1;
            }
            assertEquals(ft232, ftdiBaud);
            assertEquals(!ft232, chInit);
            dispatcher.disconnect();
        }
        Usb.detach(app);
        // With nothing attached, connect reports false.
        assertFalse(new UsbDriverDispatcher(app, manager).connect(9600, 8, 0, 0));
    }
}
