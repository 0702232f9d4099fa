package mate.steel.com.t620;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.Robolectric;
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
import mate.steel.com.t620.activity.MinMaxSettingsActivity;
import mate.steel.com.t620.activity.SettingsActivity;
import mate.steel.com.t620.appupdate.AppUpdateHelper;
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

/** Jobs 7 to 10: the settings screen and the screens it opens, reached from the main screen, against the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SettingsTest {
    private static final String READINGS = "1:2.5:30 2:2.4:31 3:2.6:29 4:1.6:28";
    /** Rows of the receiver settings list. */
    private static final int UNIT = 0, MAX = 1, MIN = 2, TEMP_UNIT = 3, TEMP = 4, STAY = 5;

    private ActivityController<SettingsActivity> settings;

    @After
    public void tearDown() {
        AppRun.tearDown();
    }

    /** Taps the main screen's settings button and opens what it starts. */
    private SettingsActivity openSettings(MainScreenActivity main) {
        main.findViewById(R.id.btnSetting).performClick();
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AppRun.run(1500);
        return settings.get();
    }

    private static View row(Activity settings, int i) {
        return ((LinearLayout) settings.findViewById(R.id.llTireSettings)).getChildAt(i);
    }

    private static String value(Activity settings, int i) {
        return ((TextView) row(settings, i).findViewById(R.id.textVValue)).getText().toString();
    }

    /** Taps a row of the settings screen and opens the screen it starts (the settings screen pauses meanwhile). */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> tapAndOpen(View target) throws Exception {
        target.performClick();
        Intent intent = shadowOf(settings.get()).peekNextStartedActivity();
        settings.pause();
        ActivityController<T> child = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        AppRun.run(300);
        return child;
    }

    /** The user leaves the child screen with back; the settings screen gets its result and resumes. */
    private void back(ActivityController<? extends Activity> child) {
        child.get().onBackPressed();
        ShadowActivity shadow = shadowOf(child.get());
        ShadowActivity.IntentForResult started = shadowOf(settings.get()).getNextStartedActivityForResult();
        child.pause().stop().destroy();
        if (started != null) {
            shadowOf(settings.get()).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        settings.resume();
        AppRun.run(1500);
    }

    private static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.textVRight).performClick();
        AppRun.run(1500);
    }

    /** Drags the picker by rows (positive: to later values), as a finger would. */
    private static void drag(NumberPickerView picker, int rows) {
        float row = picker.getHeight() / 5f, x = picker.getWidth() / 2f, y = picker.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - rows * row, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - rows * row, 0));
    }

    private static boolean switchOn(SettingsActivity settings, int layoutId) {
        View icon = settings.findViewById(layoutId).findViewById(R.id.imageVSwitch);
        return shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.icon_open_black;
    }

    private static int count(Receiver receiver, int type) {
        int n = 0;
        for (byte[] f : receiver.received()) n += (f[4] & 0xFF) == type ? 1 : 0;
        return n;
    }

    @Test
    public void settingsScreenShowsTheReceiversLimitsTheUnitsStayTimeAndSwitches() {
        Receiver receiver = AppRun.receiver(READINGS);
        receiver.setLimits(30, 20, 85);
        SettingsActivity screen = openSettings(AppRun.launch(receiver, true));
        assertArrayEquals(Receiver.frame(true, (byte) 0x62, (byte) 0), receiver.lastReceived(0x62));
        assertEquals(Arrays.asList("Bar", "3.0", "2.0", "℃", "85", "3"),
                Arrays.asList(value(screen, UNIT), value(screen, MAX), value(screen, MIN), value(screen, TEMP_UNIT), value(screen, TEMP), value(screen, STAY)));
        assertTrue(switchOn(screen, R.id.idIncludeAlarmSoundSwitchVehicleMachine));
        assertTrue(switchOn(screen, R.id.includeFloatingWindowSwitch));
    }

    @Test
    public void psiIsStoredHighlightedAndRedrawsTheMainScreenAndTheSettings() throws Exception {
        MainScreenActivity main = AppRun.launch(AppRun.receiver(READINGS), true);
        SettingsActivity screen = openSettings(main);
        ActivityController<Activity> units = tapAndOpen(row(screen, UNIT));
        LinearLayout list = units.get().findViewById(R.id.linearL);
        View bar = list.getChildAt(0), psi = list.getChildAt(2); // a divider between them
        assertEquals(View.VISIBLE, bar.findViewById(R.id.imageV).getVisibility());
        psi.performClick();
        AppRun.run(300);
        assertEquals("Psi", TyreService.getAirUnit());
        assertEquals(View.VISIBLE, psi.findViewById(R.id.imageV).getVisibility());
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.imageV).getVisibility());
        assertEquals("1 (right front): 36.2 Psi  30 ℃", AppRun.describe(main).split("\n")[0]);
        back(units);
        assertEquals(Arrays.asList("Psi", "47.8", "24.6"), Arrays.asList(value(screen, UNIT), value(screen, MAX), value(screen, MIN)));
    }

    @Test
    public void limitsOpenAtTheReceiversValueAndAreWrittenOrRefusedWhenTheyCross() throws Exception {
        Receiver receiver = AppRun.receiver(READINGS);
        receiver.setLimits(30, 28, 85);
        SettingsActivity screen = openSettings(AppRun.launch(receiver, true));
        int writes = count(receiver, 0x62);

        // upper below the lower one: toast, nothing written
        ActivityController<Activity> picker = tapAndOpen(row(screen, MAX));
        NumberPickerView wheel = picker.get().findViewById(R.id.numberWheelView);
        assertEquals(AppUpdateHelper.getMaxPressureValues().indexOf(30), wheel.getValue());
        drag(wheel, -4);
        back(picker);
        assertEquals(screen.getString(R.string.strPressureUpperLimitError), ShadowToast.getTextOfLatestToast());
        // lower above the upper one
        picker = tapAndOpen(row(screen, MIN));
        wheel = picker.get().findViewById(R.id.numberWheelView);
        assertEquals(AppUpdateHelper.getMinPressureValues().indexOf(28), wheel.getValue());
        drag(wheel, 5);
        back(picker);
        assertEquals(screen.getString(R.string.strPressureLowerLimitError), ShadowToast.getTextOfLatestToast());
        assertEquals(writes, count(receiver, 0x62));
        assertEquals(30, receiver.getMaxPressure());

        picker = tapAndOpen(row(screen, MAX));
        drag((NumberPickerView) picker.get().findViewById(R.id.numberWheelView), 3);
        back(picker);
        assertArrayEquals(Receiver.frame(true, (byte) 0x62, (byte) 0, (byte) 33, (byte) 28, (byte) 33, (byte) 28,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) (85 + 50)), receiver.lastReceived(0x62));
        picker = tapAndOpen(row(screen, TEMP));
        wheel = picker.get().findViewById(R.id.numberWheelView);
        assertEquals(AppUpdateHelper.getTemperatureValues().indexOf(85), wheel.getValue());
        drag(wheel, -10);
        back(picker);
        assertEquals(Arrays.asList(33, 28, 75), Arrays.asList(receiver.getMaxPressure(), receiver.getMinPressure(), receiver.getMaxTemperature()));
        assertEquals(Arrays.asList("3.3", "2.8", "75"), Arrays.asList(value(screen, MAX), value(screen, MIN), value(screen, TEMP)));
    }

    @Test
    public void withoutAReceiverTheLimitRowsSayNotConnected() {
        SettingsActivity screen = openSettings(AppRun.launch(null, true));
        row(screen, MIN).performClick();
        assertEquals(screen.getString(R.string.stringSettingsDeviceNotConnect), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", value(screen, MIN));
    }

    @Test
    public void stayTimeListShowsTheStoredLevelAndStoresTheTappedOne() throws Exception {
        SettingsActivity screen = openSettings(AppRun.launch(AppRun.receiver(READINGS), true));
        ActivityController<Activity> levels = tapAndOpen(row(screen, STAY));
        LinearLayout list = levels.get().findViewById(R.id.linearL);
        assertEquals(View.VISIBLE, list.getChildAt(2 * 2).findViewById(R.id.imageV).getVisibility());
        list.getChildAt(2 * 4).performClick();
        assertEquals("5", AppSettings.getStayTime());
        assertEquals(View.INVISIBLE, list.getChildAt(2 * 2).findViewById(R.id.imageV).getVisibility());
        back(levels);
        assertEquals("5", value(screen, STAY));
    }

    @Test
    public void soundSwitchAsksBeforeTurningOffAndStopsTheAlarmButTurnsOnAtOnce() {
        SettingsActivity screen = openSettings(AppRun.launch(AppRun.receiver(READINGS), true));
        assertNotNull("tyre 4 is low: its alarm plays", ReflectionHelpers.getStaticField(AppUpdateHelper.class, "alarmPlayer"));
        View icon = screen.findViewById(R.id.idIncludeAlarmSoundSwitchVehicleMachine).findViewById(R.id.imageVSwitch);
        icon.performClick();
        assertTrue(AppSettings.isSoundEnabled());
        assertEquals(screen.getString(R.string.stringSettingsIsCloseAppSound),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textVContent)).getText().toString());
        confirmDialog();
        assertFalse(AppSettings.isSoundEnabled());
        assertFalse(switchOn(screen, R.id.idIncludeAlarmSoundSwitchVehicleMachine));
        assertNull(ReflectionHelpers.getStaticField(AppUpdateHelper.class, "alarmPlayer"));

        Dialog asked = ShadowDialog.getLatestDialog();
        icon.performClick();
        assertTrue(asked == ShadowDialog.getLatestDialog() && !asked.isShowing());
        assertTrue(AppSettings.isSoundEnabled());
        assertTrue(switchOn(screen, R.id.idIncludeAlarmSoundSwitchVehicleMachine));
    }

    @Test
    public void floatingSwitchAsksBeforeHidingAndShowsTheButtonOrAsksForThePermission() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity screen = openSettings(AppRun.launch(AppRun.receiver(READINGS), true));
        mate.steel.com.t620.floating.FloatingWidget floating = MyApplication.instance.floatingWindowManager;
        View icon = screen.findViewById(R.id.includeFloatingWindowSwitch).findViewById(R.id.imageVSwitch);
        assertTrue(floating.mButtonWindow.isShowing());
        icon.performClick();
        assertEquals(screen.getString(R.string.stringSettingsIsCloseFloatingWindow),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textVContent)).getText().toString());
        confirmDialog();
        assertFalse(AppSettings.isFloatingEnabled());
        assertFalse(floating.mButtonWindow.isShowing() || floating.getWindow().isShowing());

        icon.performClick();
        assertTrue(AppSettings.isFloatingEnabled() && floating.mButtonWindow.isShowing());
        assertTrue(switchOn(screen, R.id.includeFloatingWindowSwitch));

        icon.performClick();
        confirmDialog();
        ShadowSettings.setCanDrawOverlays(false);
        icon.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertFalse(floating.mButtonWindow.isShowing());
        ShadowSettings.setCanDrawOverlays(true); // the user allows it
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        AppRun.run(700);
        assertTrue(floating.mButtonWindow.isShowing());
    }

    @Test
    public void receiverSoundOffSends680FAndTheReceiverAcknowledges() {
        Receiver receiver = AppRun.receiver(READINGS);
        SettingsActivity screen = openSettings(AppRun.launch(receiver, true));
        screen.findViewById(R.id.textVAlarmSoundDeviceClose).performClick();
        assertFalse(receiver.isSoundOff());
        confirmDialog();
        assertTrue(receiver.isSoundOff());
        assertArrayEquals(Receiver.frame(true, (byte) 0x68, (byte) 0x0F), receiver.lastReceived(0x68));
        AppRun.run(2000);
        assertEquals("acknowledged: not sent again", 1, count(receiver, 0x68));
    }

    @Test
    public void resetRestoresDefaultsClearsTheTyresAndShowsTheLimitsReadAgain() {
        Receiver receiver = AppRun.receiver(READINGS);
        receiver.setLimits(30, 20, 85);
        TyreService.getInstance().setAirUnit("Psi");
        AppSettings.setLevel("5");
        AppSettings.setSoundEnabled(false);
        MainScreenActivity main = AppRun.launch(receiver, true);
        SettingsActivity screen = openSettings(main);
        assertEquals("1 (right front): 36.2 Psi  30 ℃", AppRun.describe(main).split("\n")[0]);
        screen.findViewById(R.id.textVReset).performClick();
        confirmDialog();
        assertEquals(Arrays.asList("Bar", "3", true), Arrays.asList(TyreService.getAirUnit(), AppSettings.getStayTime(), AppSettings.isSoundEnabled()));
        assertEquals(Arrays.asList(33, 17, 80), Arrays.asList(receiver.getMaxPressure(), receiver.getMinPressure(), receiver.getMaxTemperature()));
        assertTrue(AppRun.describe(main), AppRun.describe(main).startsWith("1 (right front): _ _ Bar  _ _ ℃\n2 (left front): _ _ Bar  _ _ ℃"));
        byte[] last = receiver.received().get(receiver.received().size() - 1);
        assertArrayEquals("the limits are read again after the ack", Receiver.frame(true, (byte) 0x62, (byte) 0), last);
        assertEquals(Arrays.asList("Bar", "3.3", "1.7", "80", "3"),
                Arrays.asList(value(screen, UNIT), value(screen, MAX), value(screen, MIN), value(screen, TEMP), value(screen, STAY)));
        assertTrue(switchOn(screen, R.id.idIncludeAlarmSoundSwitchVehicleMachine));
    }
}
