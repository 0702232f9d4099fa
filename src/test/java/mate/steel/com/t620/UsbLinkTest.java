/*
 * Drives the USB connection path end to end. Usb attaches or detaches a device bound to a
 * Receiver, and intents and broadcasts carry that to UsbActivity and the main screen. The
 * assertions then read back which frames the Receiver got, which activity started, what
 * AppRun.describe reports and which dialog or toast is showing. Each test builds its own Receiver
 * and moves time forward with AppRun.run, so the waits decide how far the app has got before each
 * check; tearDown resets AppRun after every test.
 */
package mate.steel.com.t620;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.UsbActivity;
import mate.steel.com.t620.service.HandlerService;
import standin.receiver.Receiver;
import standin.receiver.Usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plug-in, unplug and a lost link, as Android delivers them: intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class UsbLinkTest {
    /**
     * One position:pressure:temperature entry per tyre; the describe checks expect position 1 as
     * 2.5 Bar and 30 ℃.
     */
    private static final String READINGS = "1:2.5:30 2:2.4:31 3:2.6:29 4:1.6:28";

    @After
    public void tearDown() {
        AppRun.tearDown();
    }

    /** The system starts UsbActivity for the chip, as the manifest's device filter asks. */
    private static void plugIn(Receiver receiver, boolean ft232, boolean permitted) {
        // prepare supplies the application before any activity exists; with permitted false the
        // attach still happens, but permission must be answered later through
        // Usb.answerPermission.
        Application app = AppRun.prepare();
        UsbDevice device = Usb.attach(app, receiver, ft232, permitted);
        // The intent carries the device in EXTRA_DEVICE and names UsbActivity explicitly, as an
        // attach is delivered; the 2500 ms run lets the activity handle it before the caller
        // asserts.
        AppRun.open(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)
                .setClassName(app, UsbActivity.class.getName()), UsbActivity.class);
        AppRun.run(2500);
    }

    private static Dialog dialog() {
        // getLatestDialog can return a dialog that was already dismissed, so only a showing one
        // counts and null means nothing is on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void plugInAsksPermissionConnectsThenOpensTheMainScreen() throws Exception {
        Receiver receiver = AppRun.receiver("1:2.5:30 2:2.4:31 3:2.6:29 4:2.5:28");
        plugIn(receiver, false, false);
        // Permission is still unanswered, so no frame of type 0x11 has gone out yet.
        assertEquals(null, receiver.lastReceived(0x11));
        assertTrue(Usb.answerPermission(RuntimeEnvironment.getApplication(), true));
        AppRun.run(2000);
        // Once permission is granted the 0x11, 0x67 and 0x63 requests all reach the Receiver; each
        // is checked as present, not in order.
        assertNotNull(receiver.lastReceived(0x11));
        assertNotNull(receiver.lastReceived(0x67));
        assertNotNull(receiver.lastReceived(0x63));

        // UsbActivity hands over to the main screen and passes the attach action in the ExtraInfo
        // extra.
        Activity main = AppRun.openStarted();
        assertTrue(main instanceof MainScreenActivity);
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, main.getIntent().getStringExtra("ExtraInfo"));
        AppRun.grantRequested(main);
        AppRun.run(2000);
        assertTrue(AppRun.describe(main), AppRun.describe(main).startsWith("1 (right front): 2.5 Bar  30 ℃"));
    }

    @Test
    public void aStoppedServiceLeavesTheReceiverAlone() {
        Receiver receiver = AppRun.receiver(READINGS);
        plugIn(receiver, true, true);
        Application app = RuntimeEnvironment.getApplication();
        // Taking the started activity here empties that queue, so the assertNull at the end sees
        // only starts caused by the re-attach.
        assertNotNull(shadowOf(app).getNextStartedActivity()); // the main screen, left closed here
        AppRun.stopService(HandlerService.class);
        Usb.detach(app);
        AppRun.run(500);
        int frames = receiver.received().size();

        // With HandlerService stopped, three seconds after a new attach must add no frame and
        // start no activity.
        Usb.attach(app, receiver, true);
        AppRun.run(3000);
        assertEquals(frames, receiver.received().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionShowsTheToast() {
        Receiver receiver = AppRun.receiver(READINGS);
        plugIn(receiver, true, false);
        assertTrue(Usb.answerPermission(RuntimeEnvironment.getApplication(), false));
        AppRun.run(500);
        // A refusal shows the permission toast and no frame reaches the Receiver.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.descri_not_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(receiver.received().isEmpty());
    }

    @Test
    public void unplugShowsTheDisconnectDialogAndPluggingBackClosesIt() {
        Receiver receiver = AppRun.receiver(READINGS);
        MainScreenActivity main = AppRun.launch(receiver, true);
        assertEquals(null, dialog());

        Usb.detach(main);
        AppRun.run(1000);
        String screen = AppRun.describe(main);
        // On unplug the readings blank to underscores and the disconnect dialog opens;
        // re-attaching closes it and brings the READINGS values back.
        assertTrue(screen, screen.startsWith("1 (right front): _ _ Bar  _ _ ℃"));
        assertTrue(screen, screen.contains("dialog: " + main.getString(R.string.descri_disconnecttion)));

        Usb.attach(main, receiver, true);
        AppRun.run(3000);
        assertEquals(null, dialog());
        assertTrue(AppRun.describe(main).startsWith("1 (right front): 2.5 Bar  30 ℃"));
    }

    @Test
    public void aSilentReceiverGivesTheDisconnectDialogYesRechecksNoCloses() {
        Receiver receiver = AppRun.receiver(READINGS);
        // A silent Receiver keeps the USB link up but never answers, so the disconnect dialog here
        // comes from missing replies, not from a detach.
        receiver.silent = true;
        MainScreenActivity main = AppRun.launch(receiver, true);
        AppRun.run(2000);
        Dialog disconnect = dialog();
        assertNotNull(disconnect);
        assertTrue(AppRun.describe(main).contains(main.getString(R.string.descri_disconnecttion)));

        // The right button is yes: it rechecks the link, and because there is still no answer the
        // handshake-failure dialog follows.
        disconnect.findViewById(R.id.textVRight).performClick();
        AppRun.run(1500);
        assertTrue(AppRun.describe(main), AppRun.describe(main).contains(main.getString(R.string.str_handshake_fail_title)));

        dialog().findViewById(R.id.textVRight).performClick(); // back, with the USB link still up: no dialog
        AppRun.run(200);
        assertEquals(null, dialog());

        Usb.detach(main);
        AppRun.run(500);
        dialog().findViewById(R.id.textVLeft).performClick(); // "no"

        // Choosing no on the detach dialog finishes the main screen, while the Receiver still
        // holds the frames sent to it while it stayed silent.
        assertTrue(main.isFinishing());
        assertFalse(receiver.received().isEmpty());
    }
}
