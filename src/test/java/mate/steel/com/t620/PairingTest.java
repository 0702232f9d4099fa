/*
 * Checks the three pairing screens: pair all, pair by position and swap. Each test reaches its
 * screen through main screen, Settings and tire match. The receiver is loaded with sensors that
 * answer when learning starts, and the tests check the frames the app sent (`lastReceived` by
 * type), each position's line, wheel images and blinking. `next` and `open` follow Android's start
 * order: pause the old screen, build the new one from the recorded intent, then stop the old one.
 * `rotate` saves, parcels and rebuilds a screen in portrait. `waitThreeMinutes` lets the requests
 * time out so the timeout dialog appears.
 */
package mate.steel.com.t620;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import mate.steel.com.t620.activity.*;
import mate.steel.com.t620.flags.AutoFinishEvent;
import mate.steel.com.t620.ui.AnimationHelper;
import standin.receiver.Receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pair all, pair by position and swap, from Settings → tire match, against the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class PairingTest {
    private static final int[] WHEELS = {0, R.id.ivTyreRF, R.id.ivTyreLF, R.id.ivTyreRR, R.id.ivTyreLR};
    private static final int[] PANELS = {0, R.id.tyreRF, R.id.tyreLF, R.id.tyreRR, R.id.tyreLR};

    @After
    public void tearDown() {
        AppRun.tearDown();
    }

    /** Opens the activity the from screen started, stopping from, as Android would. */
    private static <T extends Activity> ActivityController<T> next(Activity from, ActivityController<?> fromController, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the click started a different screen from the one the caller expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The main screen is passed without a controller, so it is never paused or stopped here.
        if (fromController != null) fromController.pause();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        if (fromController != null) fromController.stop();
        AppRun.run(300);
        return controller;
    }

    /** Main screen → settings → tire match → one of the three pairing buttons. */
    private static <T extends Activity> ActivityController<T> open(Receiver receiver, int button, Class<T> cls) {
        MainScreenActivity main = AppRun.launch(receiver, true);
        main.findViewById(R.id.btnSetting).performClick();
        ActivityController<SettingsActivity> settings = next(main, null, SettingsActivity.class);
        settings.get().findViewById(R.id.textVTireMatch).performClick();
        ActivityController<PairSelectActivity> select = next(settings.get(), settings, PairSelectActivity.class);
        select.get().findViewById(button).performClick();
        return next(select.get(), select, cls);
    }

    /** Turns the device: the state is saved, parcelled as Android hands it on, and the screen rebuilt. */
    private static <T extends Activity> ActivityController<T> rotate(ActivityController<T> controller, Class<T> cls) {
        Bundle state = new Bundle();
        // The lifecycle order follows a configuration change: state is saved after stop and before
        // destroy.
        controller.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        // The Bundle goes through a Parcel and back, so every saved value must survive being
        // parcelled, as it must when Android hands the state on.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // Without the app's class loader, the app's Parcelable values in the restored Bundle could
        // not be unmarshalled.
        restored.setClassLoader(cls.getClassLoader());
        // The rebuilt screen uses portrait resources. The original intent is reused, so the extras
        // the screen started with are unchanged.
        RuntimeEnvironment.setQualifiers("w600dp-h1024dp-port-mdpi");
        ActivityController<T> rotated = Robolectric.buildActivity(cls, controller.getIntent()).setup(restored);
        AppRun.run(300);
        return rotated;
    }

    private static String line(Activity activity, int position) {
        // Positions are 1-based, so position 3 is line index 2.
        return AppRun.describe(activity).split("\n")[position - 1];
    }

    private static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one is already dismissed. This is
        // why `assertNull(dialog())` means no dialog is up.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.textVContent)).getText().toString() : null;
    }

    /** utilcode's ToastUtils shows its text in a view of its own. */
    private static String toast() {
        android.view.View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(android.R.id.message)).getText().toString();
    }

    private static int wheelImage(Activity activity, int position) {
        // Gives the resource id the wheel's drawable was created from, for comparison with
        // `R.drawable` ids.
        return shadowOf(((ImageView) activity.findViewById(WHEELS[position])).getDrawable()).getCreatedFromResId();
    }

    private static boolean blinks(Activity activity, int position) {
        // A wheel counts as blinking while `AnimationHelper` still holds a blinker for its image.
        return AnimationHelper.getBlinker((ImageView) activity.findViewById(WHEELS[position])) != null;
    }

    /** The requests' 180000 ms timeouts pass. */
    private static void waitThreeMinutes() {
        // The main looper idles a full 180000 ms, then `AppRun.run(500)` lets the timeout be
        // handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180000));
        AppRun.run(500);
    }

    @Test
    public void pairAllFillsTheFourPositionsAndKeepsThemOnRotation() {
        Receiver receiver = AppRun.receiver("1:2.5:30");
        // For position i the sensor id is 0xA0 + i, the pressure 2.2 + i/10 and the temperature 24
        // + i. So position 1 is 0xA1, 2.3 bar and 25 ℃, and position 4 is 2.6 bar and 28 ℃, as the
        // lines below expect.
        for (int i = 1; i <= 4; i++) receiver.addWaitingSensor(i, 0xA0 + i, 2.2 + i / 10.0, 24 + i);
        ActivityController<PairAllActivity> pair = open(receiver, R.id.btnPairAll, PairAllActivity.class);
        AppRun.run(1000);

        // Pair all ends its 0x66 frame with 0. Pair by position sends 1 after position 1 is
        // tapped, and 0xFF is sent after leaving pair all with Back.
        assertArrayEquals(Receiver.frame(true, (byte) 0x66, (byte) 0), receiver.lastReceived(0x66));
        assertEquals("1 (right front): 2.3 Bar  25 ℃", line(pair.get(), 1));
        assertEquals("4 (left rear): 2.6 Bar  28 ℃", line(pair.get(), 4));
        assertEquals(0xA1, receiver.tyre(1).sensorId);
        assertNull(dialog());

        pair = rotate(pair, PairAllActivity.class);
        assertEquals("2 (left front): 2.4 Bar  26 ℃", line(pair.get(), 2));
        // Across both screen instances there is exactly one 0x66 frame with 0. This shows the
        // rebuilt screen took its state from the Bundle instead of starting learning again.
        assertEquals(1, receiver.received().stream().filter(f -> f[4] == 0x66 && f[5] == 0).count());

        // Back leaves the screen: learning is cancelled.
        pair.get().onBackPressed();
        // `onBackPressed` only finishes the screen. The controller then drives the remaining
        // lifecycle, after which the 0xFF frame must be the last 0x66 sent.
        pair.pause().stop().destroy();
        AppRun.run(500);
        assertArrayEquals(Receiver.frame(true, (byte) 0x66, (byte) 0xFF), receiver.lastReceived(0x66));
    }

    @Test
    public void pairAllHoldsAutoFinishOffThenTimesOutAndTheDialogCloses() {
        Receiver receiver = AppRun.receiver("1:2.5:30");
        ActivityController<PairAllActivity> pair = open(receiver, R.id.btnPairAll, PairAllActivity.class);
        // The receiver reports 0 while pair all is learning. It reports -1 once the screen is
        // destroyed after the timeout.
        assertEquals(0, receiver.getLearning());
        assertTrue(blinks(pair.get(), 1) && blinks(pair.get(), 4));
        // An `AutoFinishEvent` posted on the EventBus must not finish the screen while pairing is
        // running.
        EventBus.getDefault().post(new AutoFinishEvent());
        assertFalse(pair.get().isFinishing());

        waitThreeMinutes();
        assertEquals(pair.get().getString(R.string.descri_pair_timeout), dialog());
        // Tapping the dialog's text is enough to finish the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.textVContent).performClick();
        assertTrue(pair.get().isFinishing());
        pair.pause().stop().destroy();
        AppRun.run(500);
        assertEquals(-1, receiver.getLearning());
    }

    @Test
    public void pairByPositionLearnsTheTappedWheelDropsTheOldPlaceAndTimesOut() {
        Receiver receiver = AppRun.receiver("1:2.5:30");
        receiver.addWaitingSensor(1, 0xB1, 2.3, 25);
        ActivityController<PairWithPositionActivity> pair = open(receiver, R.id.btnPairPosition, PairWithPositionActivity.class);
        // Tapping panel 1 starts learning at position 1, and the waiting sensor 0xB1 is taken
        // there.
        pair.get().findViewById(PANELS[1]).performClick();
        AppRun.run(1000);
        assertArrayEquals(Receiver.frame(true, (byte) 0x66, (byte) 1), receiver.lastReceived(0x66));
        assertEquals("1 (right front): 2.3 Bar  25 ℃", line(pair.get(), 1));
        assertEquals(R.drawable.icon_carriage_wheel_cgange_green, wheelImage(pair.get(), 1));

        // Wheel 2 is tapped before its sensor wakes: it blinks green while the receiver learns.
        pair.get().findViewById(PANELS[2]).performClick();
        AppRun.run(500);
        // No sensor is waiting for position 2, so the receiver stays at learning position 2 and
        // the wheel keeps blinking.
        assertEquals(2, receiver.getLearning());
        assertEquals(R.drawable.icon_carriage_wheel_cgange_green, wheelImage(pair.get(), 2));
        assertTrue(blinks(pair.get(), 2));

        // The same sensor is learnt at 2: position 1 is dropped.
        receiver.addWaitingSensor(2, 0xB1, 2.4, 26);
        AppRun.run(1000);
        assertFalse(line(pair.get(), 1), line(pair.get(), 1).contains("Bar"));
        assertEquals("2 (left front): 2.4 Bar  26 ℃", line(pair.get(), 2));

        pair = rotate(pair, PairWithPositionActivity.class);
        assertEquals("2 (left front): 2.4 Bar  26 ℃", line(pair.get(), 2));

        pair.get().findViewById(PANELS[3]).performClick();
        AppRun.run(500);
        assertEquals(3, receiver.getLearning());
        waitThreeMinutes();
        assertEquals(pair.get().getString(R.string.descri_pair_timeout), dialog());
        // Back on the timeout dialog finishes the screen, just as tapping its text does in the
        // pair-all test.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(pair.get().isFinishing());
    }

    @Test
    public void swapExchangesTwoPicksWritesTheRecordBackAndPicksSurviveRotation() {
        Receiver receiver = AppRun.receiver("1:2.5:30 2:2.4:31 3:2.6:29 4:2.2:28");
        ActivityController<SwitchTyreActivity> swap = open(receiver, R.id.btnSwitch, SwitchTyreActivity.class);

        swap.get().findViewById(PANELS[1]).performClick();
        // With one pick, confirming only shows the `strSelSwitchTyre` toast. No 0x69 frame is
        // sent, which is checked after the second pick and the rotation.
        swap.get().findViewById(R.id.btnSetting).performClick();
        assertEquals(swap.get().getString(R.string.strSelSwitchTyre), toast());

        swap.get().findViewById(PANELS[3]).performClick();
        // The screen is rotated between picking and confirming. The blink checks show both picks
        // survive the saved state, and wheel 2 is not picked.
        swap = rotate(swap, SwitchTyreActivity.class);
        assertTrue(blinks(swap.get(), 1) && blinks(swap.get(), 3));
        assertFalse(blinks(swap.get(), 2));
        assertNull(receiver.lastReceived(0x69));

        swap.get().findViewById(R.id.btnSetting).performClick();
        AppRun.run(1500);
        assertArrayEquals(Receiver.frame(true, (byte) 0x69, (byte) 1, (byte) 3), receiver.lastReceived(0x69));
        assertEquals(swap.get().getString(R.string.descri_switch_success), toast());
        assertEquals("1 (right front): 2.6 Bar  29 ℃", line(swap.get(), 1));
        assertEquals("3 (right rear): 2.5 Bar  30 ℃", line(swap.get(), 3));
        assertEquals(R.drawable.icon_carriage_wheel_cgange_green, wheelImage(swap.get(), 1));
        assertEquals(R.drawable.icon_carriage_wheel_cgange_green, wheelImage(swap.get(), 3));
        assertEquals(0x1003, receiver.tyre(1).sensorId);
        // the first valid tyre's record, read back and written back
        assertArrayEquals(Receiver.frame(true, (byte) 0x63, (byte) 1, (byte) 0, (byte) 0x10, (byte) 0x03, (byte) 0, (byte) 104,
                (byte) 79, (byte) 0), lastWriteBack(receiver));

        // three picks (2 is replaced by 1) leave the next pick in the second slot: the same tyre twice is one pick
        for (int position : new int[] {2, 4, 1, 2, 2}) {
            swap.get().findViewById(PANELS[position]).performClick();
            // Trace: 2 and then 4 fill both slots, and 1 replaces 2, giving (1, 4). Confirming
            // here sends 0x69 with 1 and 4.
            if (position == 1) {
                swap.get().findViewById(R.id.btnSetting).performClick();
                AppRun.run(1500);
                assertArrayEquals(Receiver.frame(true, (byte) 0x69, (byte) 1, (byte) 4), receiver.lastReceived(0x69));
            }
        }
        // After that swap, tapping 2 twice counts as one pick. This confirm shows the toast, and
        // the last 0x69 frame is still 1, 4.
        swap.get().findViewById(R.id.btnSetting).performClick();
        AppRun.run(1500);
        assertEquals(swap.get().getString(R.string.strSelSwitchTyre), toast());
        assertArrayEquals(Receiver.frame(true, (byte) 0x69, (byte) 1, (byte) 4), receiver.lastReceived(0x69));
    }

    private static byte[] lastWriteBack(Receiver receiver) {
        byte[] last = null;
        for (byte[] frame : receiver.received()) {
            // Only 0x63 frames exactly 14 bytes long are counted, and frames of that type with
            // other lengths are skipped. The last match wins, and the result is null when nothing
            // matched.
            if ((frame[4] & 0xFF) == 0x63 && frame.length == 14) last = frame;
        }
        return last;
    }

}
