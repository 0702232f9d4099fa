/*
 * Exercises the floating button and tyre panel that the app adds as overlay windows when the main
 * screen is not in front. It finds those windows through Robolectric's WindowManager shadow and
 * drives them with clicks, raw touch events and simulated receiver readings. Time passes only
 * through AppRun.run, so the panel's timeouts and alarm reactions are checked at fixed points of
 * app time. Without the overlay permission, the test checks that an alarm starts the main screen
 * instead.
 */
package mate.steel.com.t620;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.floating.FloatingWidget;
import mate.steel.com.t620.floating.OverlayWindow;
import mate.steel.com.t620.service.MyApplication;
import mate.steel.com.t620.settings.AppSettings;
import standin.receiver.Receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The floating button and tyre panel over other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FloatingTest {
    /**
     * Four tyres, given as position:bar:celsius, whose readings the tests treat as normal; a later
     * 1.6 bar on tyre 2 counts as abnormal.
     */
    private static final String NORMAL = "1:2.5:30 2:2.4:31 3:2.6:29 4:2.5:28";

    @After
    public void tearDown() {
        AppRun.tearDown();
    }

    /** The overlay windows the app has added to the WindowManager. */
    private static List<View> overlays() {
        // Only views whose window type is TYPE_APPLICATION_OVERLAY are kept, so any other windows
        // the app has added do not count.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> out = new ArrayList<>();
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) out.add(v);
        }
        return out;
    }

    private static void touch(View v, int action, float rawX, float rawY) {
        // The same uptime is used for down time and event time, and the coordinates are the ones
        // the drag checks below depend on.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        v.dispatchTouchEvent(e);
    }

    private static String press(View panel, int slot) {
        // Reads the pressure text inside one of the panel's four tyre slots.
        return ((TextView) panel.findViewById(slot).findViewById(R.id.textViewPress)).getText().toString();
    }

    /**
     * Overlays allowed: the button shows over other apps and fades; a tap opens the tyre panel, which hides 5 s
     * after the last normal update; dragging moves the button within the screen and saves its position; an
     * abnormal tyre turns the button red and forces the panel up.
     */
    @Test
    public void buttonPanelDragAndAlarmOverOtherApps() {
        // Overlays are allowed only in this test; the other test keeps the default, which has no
        // overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
        Receiver receiver = AppRun.receiver(NORMAL);
        MainScreenActivity main = AppRun.launch(receiver, true);
        FloatingWidget widget = MyApplication.instance.floatWindow;
        View button = widget.mButtonWindow.getView();
        View panel = widget.getWindow().getView();
        TextView buttonText = (TextView) button.findViewById(R.id.textViewButton);
        assertEquals(Collections.singletonList(button), overlays());
        // While the main screen is up, the button is shown at 0.4 alpha; a touch raises it to 0.8
        // further down.
        assertEquals(0.4f, buttonText.getAlpha(), 0.01f); // faded

        // The button is clicked only after the main screen stops, as when the user is in another
        // app.
        AppRun.controllerOf(main).pause().stop(); // the user goes to another app
        button.performClick();
        AppRun.run(100);
        assertEquals(Collections.singletonList(panel), overlays());
        assertEquals("2.5", press(panel, R.id.layoutTpmsValueRightTop));
        // The timing trace: the panel is up at 100 ms, the update arrives at 3100 ms, it is still
        // up at 6100 ms because only 3000 ms have passed since that update, and it is gone at 9100
        // ms, 6000 ms after that update.
        AppRun.run(3000);
        receiver.setReading(1, 2.6, 30); // a normal update restarts the 5 s
        AppRun.run(3000);
        assertEquals(Collections.singletonList(panel), overlays());
        assertEquals("2.6", press(panel, R.id.layoutTpmsValueRightTop));
        AppRun.run(3000);
        assertEquals(Collections.singletonList(button), overlays());

        touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(0.8f, buttonText.getAlpha(), 0.01f);
        // A move to x 5000 goes past any screen width, so x is clamped to screenWidth minus the
        // button width, while y moves 100 from the down point at 10.
        touch(button, MotionEvent.ACTION_MOVE, 5000, 110);
        touch(button, MotionEvent.ACTION_UP, 5000, 110);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(OverlayWindow.screenWidth - button.getWidth(), params.x);
        assertEquals(100, params.y);
        // The dropped position is saved in AppSettings, which is where the button returns after
        // the panel closes.
        assertEquals(params.x, AppSettings.getFloatButtonX());
        assertEquals(100, AppSettings.getFloatButtonY());

        receiver.setReading(2, 1.6, 31);
        // Within 2000 ms the abnormal tyre turns the button background red, forces the panel up
        // and paints that tyre's pressure in the colour describe() marks as red.
        AppRun.run(2000);
        assertEquals(Collections.singletonList(panel), overlays());
        assertEquals(R.drawable.icon_wheel_alarmban_red, shadowOf(buttonText.getBackground()).getCreatedFromResId());
        assertEquals(0xFFE60012, ((TextView) panel.findViewById(R.id.layoutTpmsValueLeftTop).findViewById(R.id.textViewPress)).getCurrentTextColor());

        // Clicking the panel closes it, and the button comes back at the saved x, not at the
        // clamp's raw input.
        panel.performClick(); // back to the button, where it was dropped
        assertEquals(Collections.singletonList(button), overlays());
        assertEquals(AppSettings.getFloatButtonX(), ((WindowManager.LayoutParams) button.getLayoutParams()).x);
    }

    /** Overlays not allowed: nothing shows, and an abnormal tyre brings the main screen back instead. */
    @Test
    public void withoutOverlayPermissionAnAlarmOpensTheMainScreen() {
        Receiver receiver = AppRun.receiver(NORMAL);
        MainScreenActivity main = AppRun.launch(receiver, true);
        assertEquals(new ArrayList<View>(), overlays());
        AppRun.controllerOf(main).pause().stop();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        receiver.setReading(2, 1.6, 31);
        AppRun.run(2000);
        assertEquals(new ArrayList<View>(), overlays());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no overlay permission, the abnormal reading adds no window and starts
        // MainScreenActivity again instead.
        assertEquals(MainScreenActivity.class.getName(), started.getComponent().getClassName());
    }
}
