/*
 * Checks that idle screens close on a timer while the main screen and a pairing screen stay open.
 * Each test launches the main screen through AppRun and moves to Settings. `idle` then moves
 * virtual time forward without any touch, and `touch` restarts the countdown without clicking
 * anything. The first test touches Settings partway through, so the three minutes are counted from
 * that touch. The second test starts pair-all and checks that the receiver is still learning after
 * four idle minutes. `AppRun.tearDown` runs after every test.
 */
package mate.steel.com.t620;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.PairAllActivity;
import mate.steel.com.t620.activity.SettingsActivity;
import standin.receiver.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Idle screens close 3 minutes after the last touch; pairing and the main screen stay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class IdleCloseTest {

    @After
    public void tearDown() {
        AppRun.tearDown();
    }

    /** Lets app time pass without a touch, in steps the USB threads keep up with. */
    private static void idle(Duration time) {
        // `ms` grows by 5000 on each pass: 50 goes to `AppRun.run` and 4950 to idling the main
        // looper. So 2 minutes takes 24 passes and 65 seconds takes 13, and any leftover part of
        // 5000 is rounded up to a whole pass.
        for (long ms = 0; ms < time.toMillis(); ms += 5000) {
            AppRun.run(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4950));
        }
    }

    /** A touch that taps nothing (down, then cancelled). */
    private static void touch(Activity activity) {
        // Both events use the current uptime as down and event time. The cancel ends the gesture,
        // so the view under (5, 5) never receives a click.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 5, 5, 0));
    }

    @Test
    public void settingsClose3MinutesAfterTheLastTouchAndTheMainScreenStays() throws Exception {
        MainScreenActivity main = AppRun.launch(AppRun.receiver("1:2.5:30 2:2.4:31 3:2.6:29 4:2.5:28"), true);
        main.findViewById(R.id.btnSetting).performClick();
        Activity settings = AppRun.openFrom(main);
        assertTrue(settings instanceof SettingsActivity);
        // The touch comes 2 minutes after opening. The screen is still open 2 minutes after the
        // touch, and 65 seconds later (3 min 5 s after the touch) it is finishing. That shows the
        // timer restarts on each touch rather than counting from when the screen opened.
        idle(Duration.ofMinutes(2));
        touch(settings);
        idle(Duration.ofMinutes(2));
        assertFalse(settings.isFinishing());
        idle(Duration.ofSeconds(65));
        assertTrue(settings.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void pairingInProgressStaysOpenPast3Minutes() throws Exception {
        Receiver receiver = AppRun.receiver("1:2.5:30 2:2.4:31 3:2.6:29 4:2.5:28");
        MainScreenActivity main = AppRun.launch(receiver, true);
        main.findViewById(R.id.btnSetting).performClick();
        Activity settings = AppRun.openFrom(main);
        // the pair-all screen, learning: its idle timer is held off
        AppRun.controllerOf(settings).pause();
        // The pair-all screen is started directly from Settings. Settings is paused before and
        // stopped after, the same lifecycle order that `next` in PairingTest follows.
        Activity pairing = AppRun.open(new Intent(settings, PairAllActivity.class), PairAllActivity.class);
        AppRun.controllerOf(settings).stop();
        AppRun.run(2000);
        // A learning value of 0 is read once the pair-all screen is up. It is checked again after
        // four idle minutes to show the idle timer neither closed the screen nor ended learning.
        assertEquals(0, receiver.getLearning());
        idle(Duration.ofMinutes(4));
        assertFalse(pairing.isFinishing());
        assertEquals(0, receiver.getLearning());
    }
}
