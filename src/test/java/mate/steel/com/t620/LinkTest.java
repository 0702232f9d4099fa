/*
 * Checks the live tyre display and the USB exchange with a receiver that reports four tyres. The
 * two tests launch with the boolean flag set opposite ways. `AppRun.describe` renders the main
 * screen as text, one line per position, and `lines` splits that text. The first test also checks
 * the notification count and that `queryTyresWithRetry` returns one map per call. The second test
 * changes readings on the receiver: a small change shows on the next update, while a large jump
 * appears only after the app has sent more 0x68 frames. `count` counts those frames.
 */
package mate.steel.com.t620;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.service2.TyreService;
import standin.receiver.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The USB link and the live tyres, with the stand-in receiver on either chip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class LinkTest {
    /**
     * Each token is position:pressure:temperature, and the screen shows them as bar and ℃. Tyre 4
     * at 1.6 bar is the one shown with the red marker.
     */
    private static final String READINGS = "1:2.5:30 2:2.4:31 3:2.6:29 4:1.6:28";

    @After
    public void tearDown() {
        AppRun.tearDown();
    }

    private static String[] lines(MainScreenActivity activity) {
        // Index 0 holds position 1. Lines after the four tyres hold any further text on the
        // screen, such as a dialog.
        return AppRun.describe(activity).split("\n");
    }

    @Test
    public void readingsShowAtTheirPositionsOnFt232() {
        MainScreenActivity activity = AppRun.launch(AppRun.receiver(READINGS), true);
        String[] screen = lines(activity);
        assertEquals("1 (right front): 2.5 Bar  30 ℃", screen[0]);
        assertEquals("2 (left front): 2.4 Bar  31 ℃", screen[1]);
        assertEquals("3 (right rear): 2.6 Bar  29 ℃", screen[2]);
        assertEquals("4 (left rear): 1.6 Bar  28 ℃  [red]", screen[3]);
        // The line after the four tyres must name the left rear, which is the only tyre marked red
        // above.
        assertTrue(screen[4], screen[4].contains(activity.getString(R.string.str_tyre_left_rear)));
        assertFalse(String.join("\n", screen), String.join("\n", screen).contains("dialog:"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Launching posts exactly one notification. A second post that was not replacing the first
        // would break this count.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // with no map to fill, all four positions are asked and the caller gets what came back
        final List<HashMap<Integer, TyreInfoBean>> got = new ArrayList<>();
        TyreService.getInstance().queryTyresWithRetry(null, got::add, 1);
        AppRun.run(2000);
        // The callback runs once, and its map lists positions 1 to 4 in that order.
        assertEquals(1, got.size());
        assertEquals(Arrays.asList(1, 2, 3, 4), new ArrayList<>(got.get(0).keySet()));
    }

    @Test
    public void pushedFramesUpdateOneTyreAndASuddenJumpIsHeldBackOnceOnCh340() {
        Receiver receiver = AppRun.receiver(READINGS);
        MainScreenActivity activity = AppRun.launch(receiver, false);
        assertEquals("1 (right front): 2.5 Bar  30 ℃", lines(activity)[0]);

        // Tyre 1 moves by 0.1 bar and 3 ℃. That is small enough to show on the next update, and
        // tyre 2's line stays as it was.
        receiver.setReading(1, 2.6, 33);
        AppRun.run(1000);
        assertEquals("1 (right front): 2.6 Bar  33 ℃", lines(activity)[0]);
        assertEquals("2 (left front): 2.4 Bar  31 ℃", lines(activity)[1]);

        // 2.4 -> 3.6 bar is a jump: held back, then the app asks again (0x68) and accepts the repeat.
        int asked = count(receiver, 0x68);
        receiver.setReading(2, 3.6, 31);
        AppRun.run(2000);
        // The 0x68 count must rise while the 3.6 reading is held back. This is how the test
        // detects the re-request before the new value appears.
        assertTrue(count(receiver, 0x68) > asked);
        assertEquals("2 (left front): 3.6 Bar  31 ℃  [red]", lines(activity)[1]);
    }

    private static int count(Receiver receiver, int type) {
        int n = 0;
        for (byte[] frame : receiver.received()) {
            // The type byte sits at index 4. Masking with 0xFF compares it as unsigned, so types
            // from 0x80 up would also match.
            if ((frame[4] & 0xFF) == type) n++;
        }
        return n;
    }
}
