/*
 * End-to-end Robolectric tests that launch the main screen with a simulated receiver reporting
 * abnormal tyres. Through the names of the clips played, they check which voice alarms sound, in
 * what order, and when they stop. The settings screen is driven by clicks to switch alarm sound
 * off and on and to reset the limits, with its confirm dialog tapped through confirm.
 * AppRun.tearDown runs after each test.
 */
package mate.steel.com.t620;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.playback.MultiPlayer;
import standin.receiver.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Voice alarms from the receiver's abnormal tyres, through the main screen and the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AlarmTest {
    /** 1 high pressure, 2 low pressure, 3 hot, 4 low battery (the special list). */
    private static final String ABNORMAL = "1:3.4:30 2:1.6:30 3:2.5:90 4:2.5:30";

    @After
    public void tearDown() {
        AppRun.tearDown();
    }

    private static Receiver abnormalReceiver() {
        Receiver receiver = AppRun.receiver(ABNORMAL);
        // Tyre 4's low battery comes from its sensor flags, not from the reading string.
        receiver.setSensorFlags(4, Receiver.LOW_POWER);
        return receiver;
    }

    private static boolean playing() {
        // Reads the MediaPlayer inside the MultiPlayer singleton by reflection, to see whether
        // sound is really playing.
        return ((MediaPlayer) ReflectionHelpers.getField(MultiPlayer.getInstance(), "player")).isPlaying();
    }

    /** What was played since the last call. */
    private static List<String> take(List<String> clips) {
        // The lock makes copying and clearing one step, so a clip added meanwhile is either
        // returned now or kept for the next call.
        synchronized (clips) {
            List<String> out = new ArrayList<>(clips);
            clips.clear();
            return out;
        }
    }

    private static Activity openSettings(MainScreenActivity main) throws Exception {
        main.findViewById(R.id.btnSetting).performClick();
        Activity settings = AppRun.openFrom(main);
        AppRun.run(500);
        return settings;
    }

    /** Taps the confirm button of the dialog on screen. */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.textVRight).performClick();
    }

    @Test
    public void abnormalTyresPlayInTheOrder2143AndStopWhenAllAreNormal() {
        List<String> clips = AppRun.recordClips();
        Receiver receiver = abnormalReceiver();
        MainScreenActivity main = AppRun.launch(receiver, true);
        List<String> played = take(clips);
        // Tyres 2, 1 and 3 repeat in that order, and alarm46 for tyre 4's low battery never
        // appears among the clips played.
        assertEquals(Arrays.asList("alarm22", "alarm11", "alarm34", "alarm22", "alarm11", "alarm34"), played.subList(0, 6));
        assertFalse(played.contains("alarm46"));
        assertTrue(playing());

        receiver.setReading(1, 3.25, 30);
        receiver.setReading(2, 1.75, 30);
        receiver.setReading(3, 2.5, 30);
        receiver.setSensorFlags(4, 0);
        // The first take drops the clips played while the new readings take effect; the 2 s after
        // it must be silent, with no red wheel on screen.
        AppRun.run(3000);
        take(clips);
        AppRun.run(2000);
        assertFalse(AppRun.describe(main), AppRun.describe(main).contains("[red]"));
        assertFalse(playing());
        assertEquals(new ArrayList<String>(), take(clips));
    }

    @Test
    public void soundSwitchOffStopsAndSilencesAlarmsAndOnReplaysThem() throws Exception {
        List<String> clips = AppRun.recordClips();
        Receiver receiver = abnormalReceiver();
        MainScreenActivity main = AppRun.launch(receiver, true);
        Activity settings = openSettings(main);
        settings.findViewById(R.id.idIncludeAlarmSoundSwitchVehicleMachine).findViewById(R.id.imageVSwitch).performClick();
        // Switching off asks for confirmation, and playback stops once it is confirmed.
        confirm();
        assertFalse(playing());
        AppRun.run(500);
        take(clips);

        // Even with the changed set of alarms, nothing plays for the next 3 s while sound is off.
        receiver.setReading(2, 3.4, 30); // one more alarm: the abnormal sum changes
        AppRun.run(3000);
        assertEquals(new ArrayList<String>(), take(clips));
        assertFalse(playing());

        // Switching back on needs no dialog; within 1.2 s the current alarms replay, with tyre 2
        // now under type 1.
        settings.findViewById(R.id.idIncludeAlarmSoundSwitchVehicleMachine).findViewById(R.id.imageVSwitch).performClick();
        AppRun.run(1200);
        assertEquals(Arrays.asList("alarm21", "alarm11", "alarm34"), take(clips).subList(0, 3));
    }

    @Test
    public void resetStopsPlaybackAndReevaluatesTheTyresAgainstTheDefaultLimits() throws Exception {
        List<String> clips = AppRun.recordClips();
        Receiver receiver = abnormalReceiver();
        // Under these limits only tyres 1 and 2 alarm, so the opening clips alternate between
        // alarm22 and alarm11.
        receiver.setLimits(33, 17, 95); // 90 ℃ is not hot yet
        MainScreenActivity main = AppRun.launch(receiver, true);
        assertEquals(Arrays.asList("alarm22", "alarm11", "alarm22"), take(clips).subList(0, 3));
        Activity settings = openSettings(main);
        settings.findViewById(R.id.textVReset).performClick();
        // Clips queued before the confirm are dropped, so only the playback after the reset is
        // checked.
        take(clips);
        confirm();
        assertFalse(playing());
        AppRun.run(4000);
        // After the reset the limit is back at 80, so tyre 3 at 90 is hot again and the last full
        // round ends 22, 11, 34.
        assertEquals(80, receiver.getMaxTemperature());
        List<String> played = take(clips);
        int last = played.lastIndexOf("alarm34");
        // last >= 2 keeps the subList bounds valid.
        assertTrue(played.toString(), last >= 2);
        assertEquals(Arrays.asList("alarm22", "alarm11", "alarm34"), played.subList(last - 2, last + 1));
    }
}
