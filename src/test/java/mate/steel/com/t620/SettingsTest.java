/*
 * Checks the Settings screen and the screens it opens, all reached from the main screen and backed
 * by a receiver. `openSettings` keeps the Settings controller in `settings`. `tapAndOpen` and
 * `back` use it to pause Settings while a child screen is open, pass on the child's result, and
 * resume Settings. Limits are read on opening (the 0x62 read frame), edited with a number picker,
 * then written or refused. Other tests cover pressure units, stay time, the sound and
 * floating-window switches, receiver sound-off and reset. Switch state is read from the switch
 * icon's background resource.
 */
package mate.steel.com.t620;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.SettingsActivity;
import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.floating.FloatingWidget;
import mate.steel.com.t620.service.MyApplication;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.NumberPickerView;
import standin.receiver.Receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, reached from the main screen, against the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@SuppressWarnings("unchecked")
public class SettingsTest {
    /**
     * Tyre 4 at 1.6 bar is low. The sound switch test relies on this to have an alarm playing.
     */
    private static final String READINGS = "1:2.5:30 2:2.4:31 3:2.6:29 4:1.6:28";
    /**
     * This read request is sent when Settings opens. It is the last 0x62 frame whenever nothing
     * has been written since.
     */
    private static final byte[] READ_LIMITS = Receiver.frame(true, (byte) 0x62, (byte) 0);
    /** Rows of the receiver settings list. */
    private static final int UNIT = 0, MAX = 1, MIN = 2, TEMP_UNIT = 3, TEMP = 4, STAY = 5;

    /**
     * This is set by `openSettings` and used by `tapAndOpen` and `back` to pause and resume
     * Settings. Each test must open Settings before using those helpers.
     */
    private ActivityController<SettingsActivity> settings;

    @After
    public void tearDown() {
        AppRun.tearDown();
    }

    /** Taps the main screen's settings button and opens what it starts. */
    private SettingsActivity openSettings(MainScreenActivity main) {
        main.findViewById(R.id.btnSetting).performClick();
        SettingsActivity screen = AppRun.open(shadowOf(main).getNextStartedActivity(), SettingsActivity.class);
        // `controllerOf` returns an untyped controller, so the cast here is the reason for the
        // class's unchecked suppression.
        settings = (ActivityController<SettingsActivity>) AppRun.controllerOf(screen);
        AppRun.run(1500);
        return screen;
    }

    private static View row(Activity settings, int i) {
        return ((LinearLayout) settings.findViewById(R.id.llTireSettings)).getChildAt(i);
    }

    private static java.util.List<String> values(Activity settings, int... rows) {
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i : rows) shown.add(((TextView) row(settings, i).findViewById(R.id.textVValue)).getText().toString());
        return shown;
    }

    /** The limits write: upper and lower pressure (twice), then the temperature + 50. */
    private static byte[] limitsFrame(int max, int min, int celsius) {
        // Example: `limitsFrame(33, 28, 85)` carries 33, 28, 33, 28, six zeros, then 135. 135 does
        // not fit a signed byte, but the cast keeps its low eight bits (0x87).
        return Receiver.frame(true, (byte) 0x62, (byte) 0, (byte) max, (byte) min, (byte) max, (byte) min,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) (celsius + 50));
    }

    /** Taps a row and opens the screen it starts (the settings screen pauses meanwhile). */
    private <T extends Activity> ActivityController<T> tapAndOpen(View target) throws Exception {
        target.performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        // Settings pauses after starting the child and before the child is built, matching
        // Android's order.
        settings.pause();
        // The class to build is taken from the intent's component, so whatever the row started is
        // what opens.
        T child = AppRun.open(intent, (Class<T>) Class.forName(intent.getComponent().getClassName()));
        AppRun.run(300);
        return (ActivityController<T>) AppRun.controllerOf(child);
    }

    private ActivityController<Activity> picker;

    /** Opens a limit's picker; its wheel is at the selected value. */
    private NumberPickerView openPicker(int row, java.util.List<Integer> values, int selected) throws Exception {
        picker = tapAndOpen(row(settings.get(), row));
        NumberPickerView wheel = picker.get().findViewById(R.id.numberWheelView);
        // The wheel value is an index into the limit list. For example, 30 in the 26 to 60 list is
        // index 4.
        assertEquals(values.indexOf(selected), wheel.getValue());
        return wheel;
    }

    /** Back from the child screen; the settings screen gets its result and resumes. */
    private void back(ActivityController<? extends Activity> child) {
        child.get().onBackPressed();
        ShadowActivity shadow = shadowOf(child.get());
        // Only a child started for a result gets its result delivered. A null entry or a negative
        // request code means Settings used a plain start, so nothing is passed on.
        ShadowActivity.IntentForResult started = shadowOf(settings.get()).getNextStartedActivityForResult();
        child.pause().stop().destroy();
        if (started != null && started.requestCode >= 0) {
            shadowOf(settings.get()).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        // Resuming Settings is what refreshes its rows. The following `AppRun.run` lets any limit
        // write and re-read finish.
        settings.resume();
        AppRun.run(1500);
    }

    /** The question the dialog asks; confirm taps its "Yes". */
    private static String asked() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textVContent)).getText().toString();
    }

    private static void confirm(boolean run) {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // `textVRight` is the dialog's confirming button. `confirm(false)` skips the run so the
        // test can check the state right after the tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.textVRight).performClick();
        if (run) AppRun.run(1500);
    }

    /** Drags the picker by rows (positive: later values), as a finger would. */
    static void drag(NumberPickerView picker, int rows) {
        // One row is taken as a fifth of the wheel's height, and the finger starts at the centre.
        // Moving up by `rows` × row scrolls to later values, and a negative count scrolls back.
        float row = picker.getHeight() / 5f, x = picker.getWidth() / 2f, y = picker.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - rows * row, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - rows * row, 0));
    }

    /** The last toast's text (utilcode shows it in its own view). */
    private static String toast() {
        android.widget.Toast shown = ShadowToast.getLatestToast();
        // Unlike the PairingTest helper, this returns null when no toast has been shown.
        return shown == null ? null : ((TextView) shown.getView().findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean switchOn(Activity settings, int layoutId) {
        View icon = settings.findViewById(layoutId).findViewById(R.id.imageVSwitch);
        // The switch is on exactly when its icon background was made from `icon_open_black`.
        return shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.icon_open_black;
    }

    @Test
    public void showsTheReceiversLimitsUnitsStayTimeAndSwitches() {
        Receiver receiver = AppRun.receiver(READINGS);
        receiver.setLimits(30, 20, 85);
        SettingsActivity screen = openSettings(AppRun.launch(receiver, true));
        assertArrayEquals(READ_LIMITS, receiver.lastReceived(0x62));
        // With limits 30, 20 and 85, the rows read 3.0 and 2.0 bar and 85 ℃, with units Bar and ℃
        // and stay time 3.
        assertEquals(Arrays.asList("Bar", "3.0", "2.0", "℃", "85", "3"), values(screen, UNIT, MAX, MIN, TEMP_UNIT, TEMP, STAY));
        assertTrue(switchOn(screen, R.id.idIncludeAlarmSoundSwitchVehicleMachine));
        assertTrue(switchOn(screen, R.id.includeFloatingWindowSwitch));
    }

    @Test
    public void psiIsStoredHighlightedAndRedrawsMainScreenAndSettings() throws Exception {
        MainScreenActivity main = AppRun.launch(AppRun.receiver(READINGS), true);
        SettingsActivity screen = openSettings(main);
        ActivityController<Activity> units = tapAndOpen(row(screen, UNIT));
        LinearLayout list = units.get().findViewById(R.id.linearL);
        View bar = list.getChildAt(0), psi = list.getChildAt(2);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.imageV).getVisibility());
        psi.performClick();
        AppRun.run(300);
        assertEquals("Psi", TyreService.getAirUnit());
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE), Arrays.asList(bar.findViewById(R.id.imageV).getVisibility(), psi.findViewById(R.id.imageV).getVisibility()));
        // In psi, 2.5 bar is 2.5 × 14.5 = 36.25, shown as 36.2. The main screen is redrawn while
        // Settings is still in the background.
        assertEquals("1 (right front): 36.2 Psi  30 ℃", AppRun.describe(main).split("\n")[0]);
        back(units);
        // The receiver's limits here are 33 and 17 tenths. They show as 47.85 → 47.8 and 24.65 →
        // 24.6.
        assertEquals(Arrays.asList("Psi", "47.8", "24.6"), values(screen, UNIT, MAX, MIN));
    }

    @Test
    public void limitsOpenAtTheReceiversValueAreWrittenOrRefusedWhenCrossing() throws Exception {
        Receiver receiver = AppRun.receiver(READINGS);
        receiver.setLimits(30, 28, 85);
        SettingsActivity screen = openSettings(AppRun.launch(receiver, true));

        // upper below the lower one, lower above the upper one: toasts, nothing written
        drag(openPicker(MAX, AppUpdateHelper.getMaxPressureValues(), 30), -4);
        back(picker);
        assertEquals(screen.getString(R.string.strPressureUpperLimitError), toast());
        drag(openPicker(MIN, AppUpdateHelper.getMinPressureValues(), 28), 5);
        back(picker);
        assertEquals(screen.getString(R.string.strPressureLowerLimitError), toast());
        assertArrayEquals("only the read", READ_LIMITS, receiver.lastReceived(0x62));

        // Upper 30 moved up 3 rows is 33. That is written with the lower limit and temperature
        // unchanged.
        drag(openPicker(MAX, AppUpdateHelper.getMaxPressureValues(), 30), 3);
        back(picker);
        assertArrayEquals(limitsFrame(33, 28, 85), receiver.lastReceived(0x62));
        // 85 ℃ moved down 10 rows is 75. The receiver holds 33, 28 and 75 afterwards.
        drag(openPicker(TEMP, AppUpdateHelper.getTemperatureValues(), 85), -10);
        back(picker);
        assertEquals(Arrays.asList(33, 28, 75), Arrays.asList(receiver.getMaxPressure(), receiver.getMinPressure(), receiver.getMaxTemperature()));
        assertEquals(Arrays.asList("3.3", "2.8", "75"), values(screen, MAX, MIN, TEMP));
    }

    @Test
    public void withoutAReceiverTheLimitRowsSayNotConnected() {
        SettingsActivity screen = openSettings(AppRun.launch(null, true));
        while (shadowOf(screen).getNextStartedActivity() != null) ; // the start's permission requests
        row(screen, MIN).performClick();
        assertEquals(screen.getString(R.string.stringSettingsDeviceNotConnect), toast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Without a receiver, the lower-limit row shows empty text and tapping it opens nothing.
        assertEquals(Arrays.asList(""), values(screen, MIN));
    }

    @Test
    public void stayTimeListShowsTheStoredLevelAndStoresTheTappedOne() throws Exception {
        SettingsActivity screen = openSettings(AppRun.launch(AppRun.receiver(READINGS), true));
        ActivityController<Activity> levels = tapAndOpen(row(screen, STAY));
        LinearLayout list = levels.get().findViewById(R.id.linearL);
        // List rows sit at even child indices, so level k is child 2k, and the stored value is k +
        // 1. Child 4 (level 2) is checked for the default "3", and tapping child 8 (level 4)
        // stores "5".
        assertEquals(View.VISIBLE, list.getChildAt(2 * 2).findViewById(R.id.imageV).getVisibility());
        list.getChildAt(2 * 4).performClick();
        assertEquals("5", AppSettings.getStayTime());
        assertEquals(View.INVISIBLE, list.getChildAt(2 * 2).findViewById(R.id.imageV).getVisibility());
        back(levels);
        assertEquals(Arrays.asList("5"), values(screen, STAY));
    }

    @Test
    public void soundSwitchAsksToTurnOffAndStopsTheAlarmTurnsOnAtOnce() {
        SettingsActivity screen = openSettings(AppRun.launch(AppRun.receiver(READINGS), true));
        // The static `alarmPlayer` is read by reflection. It is non-null here because the low tyre
        // set off the alarm.
        assertNotNull("tyre 4 is low: its alarm plays", ReflectionHelpers.getStaticField(AppUpdateHelper.class, "alarmPlayer"));
        View icon = screen.findViewById(R.id.idIncludeAlarmSoundSwitchVehicleMachine).findViewById(R.id.imageVSwitch);
        icon.performClick();
        // Turning sound off only asks first. The setting stays on until the dialog is confirmed.
        assertTrue(AppSettings.isSoundEnabled());
        assertEquals(screen.getString(R.string.stringSettingsIsCloseAppSound), asked());
        confirm(true);
        assertFalse(AppSettings.isSoundEnabled());
        assertFalse(switchOn(screen, R.id.idIncludeAlarmSoundSwitchVehicleMachine));
        // Confirming turns sound off and clears the static player, which stops the running alarm.
        assertNull(ReflectionHelpers.getStaticField(AppUpdateHelper.class, "alarmPlayer"));

        icon.performClick();
        // Turning sound back on asks nothing and takes effect at once.
        assertFalse("no question", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppSettings.isSoundEnabled());
        assertTrue(switchOn(screen, R.id.idIncludeAlarmSoundSwitchVehicleMachine));
    }

    @Test
    public void floatingSwitchAsksToHideShowsTheButtonOrAsksPermission() {
        // The overlay permission is granted before launch, so the floating button is showing from
        // the start.
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity screen = openSettings(AppRun.launch(AppRun.receiver(READINGS), true));
        FloatingWidget floating = MyApplication.instance.floatingWindowManager;
        View icon = screen.findViewById(R.id.includeFloatingWindowSwitch).findViewById(R.id.imageVSwitch);
        assertTrue(floating.mButtonWindow.isShowing());
        icon.performClick();
        assertEquals(screen.getString(R.string.stringSettingsIsCloseFloatingWindow), asked());
        confirm(true);
        assertFalse(AppSettings.isFloatingEnabled());
        assertFalse(floating.mButtonWindow.isShowing() || floating.getWindow().isShowing());

        icon.performClick();
        assertTrue(AppSettings.isFloatingEnabled() && floating.mButtonWindow.isShowing());
        assertTrue(switchOn(screen, R.id.includeFloatingWindowSwitch));

        // The button is hidden again, then the permission is withdrawn. Turning the switch on must
        // now ask for overlay permission before showing anything.
        icon.performClick();
        confirm(true);
        ShadowSettings.setCanDrawOverlays(false);
        icon.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertFalse(floating.mButtonWindow.isShowing());
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted again before the result comes back. The button then appears
        // even though the returned code is `RESULT_CANCELED`.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        AppRun.run(700);
        assertTrue(floating.mButtonWindow.isShowing());
    }

    @Test
    public void receiverSoundOffSends680FAndTheReceiverAcknowledges() {
        Receiver receiver = AppRun.receiver(READINGS);
        SettingsActivity screen = openSettings(AppRun.launch(receiver, true));
        screen.findViewById(R.id.textVAlarmSoundDeviceClose).performClick();
        // The device sound-off action asks first. The receiver's sound stays on until the dialog
        // is confirmed.
        assertFalse(receiver.isSoundOff());
        confirm(true);
        assertTrue(receiver.isSoundOff());
        assertArrayEquals(Receiver.frame(true, (byte) 0x68, (byte) 0x0F), receiver.lastReceived(0x68));
        // No reply is left waiting on the receiver, showing the app read the acknowledgement.
        assertFalse("its ack was taken", receiver.hasPending());
    }

    @Test
    public void resetRestoresDefaultsClearsTyresAndShowsLimitsReadAgain() {
        Receiver receiver = AppRun.receiver(READINGS);
        receiver.setLimits(30, 20, 85);
        // Psi, stay level "5" and sound off are set before launch. The reset must bring each back
        // to its default.
        TyreService.getInstance().setAirUnit("Psi");
        AppSettings.setLevel("5");
        AppSettings.setSoundEnabled(false);
        MainScreenActivity main = AppRun.launch(receiver, true);
        SettingsActivity screen = openSettings(main);
        assertEquals("1 (right front): 36.2 Psi  30 ℃", AppRun.describe(main).split("\n")[0]);
        screen.findViewById(R.id.textVReset).performClick();
        // The check runs before `AppRun.run`, so all tyres must show "_ _" right after confirming.
        confirm(false);
        assertTrue(AppRun.describe(main), AppRun.describe(main).startsWith("1 (right front): _ _ Bar  _ _ ℃\n2 (left front): _ _"));
        AppRun.run(1500);
        assertEquals(Arrays.asList("Bar", "3", true), Arrays.asList(TyreService.getAirUnit(), AppSettings.getStayTime(), AppSettings.isSoundEnabled()));
        // After reset, the receiver holds 33 and 17 tenths of a bar and 80 ℃. These are the same
        // values Settings then shows as 3.3, 1.7 and 80.
        assertEquals(Arrays.asList(33, 17, 80), Arrays.asList(receiver.getMaxPressure(), receiver.getMinPressure(), receiver.getMaxTemperature()));
        assertArrayEquals("on the ack the limits are read again", READ_LIMITS, receiver.lastReceived(0x62));
        assertEquals(Arrays.asList("Bar", "3.3", "1.7", "80", "3"), values(screen, UNIT, MAX, MIN, TEMP, STAY));
        assertTrue(switchOn(screen, R.id.idIncludeAlarmSoundSwitchVehicleMachine));
    }
}
