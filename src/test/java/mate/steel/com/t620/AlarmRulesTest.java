/*
 * Robolectric tests, on a landscape 1024x600 screen, for the rules under the tyre alarms: how
 * HandlerService sums and splits abnormal tyre states, how AudioPlaylistPlayer steps through and
 * ends its clip lists, how the blink helpers time their drawables, and how OverlayWindow clamps
 * its position. Private service methods are reached through ReflectionHelpers. Time moves only
 * when the main looper is idled, so idle(ms) drives each step of every timer.
 */
package mate.steel.com.t620;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.bean.TireAlarmBean;
import mate.steel.com.t620.bean.TireAlarmBean.AlarmType;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.floating.OverlayWindow;
import mate.steel.com.t620.playback.AudioPlaylistPlayer;
import mate.steel.com.t620.playback.MultiPlayer;
import mate.steel.com.t620.service.HandlerService;
import mate.steel.com.t620.ui.ImageBlinker;
import mate.steel.com.t620.ui.InfiniteImageBlinker;
import mate.steel.com.t620.ui.WheelIndicator;
import standin.receiver.Receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the voice alarms and the floating window rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AlarmRulesTest {

    private static TyreInfoBean tyre(int position, int state) {
        TyreInfoBean bean = new TyreInfoBean();
        bean.setPosition(position);
        bean.setState(state);
        return bean;
    }

    /**
     * Runs every main-looper task due in the next ms milliseconds of Robolectric's clock; calls
     * add up, so each later wait is an offset from the previous one.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sumTakesTheLowStateByteOfAbnormalTyresBelowPosition5AndCollectSplitsTheAlarms() {
        HandlerService service = Robolectric.buildService(HandlerService.class).get();
        HashMap<Integer, TyreInfoBean> tyres = new HashMap<>();
        tyres.put(1, tyre(1, 0x0108)); // low pressure: counts 0x08
        tyres.put(2, tyre(2, Receiver.HIGH_TEMPERATURE));
        tyres.put(3, tyre(3, 0)); // normal
        tyres.put(4, null);
        tyres.put(5, tyre(5, Receiver.LOW_PRESSURE)); // no such wheel
        // Only positions 1 to 4 count and the null entry is skipped, so the expected 0x18 is
        // position 1's 0x08 plus the low byte of position 2's HIGH_TEMPERATURE.
        assertEquals(0x18, (int) ReflectionHelpers.callInstanceMethod(service, "sumAbnormalState", ClassParameter.from(HashMap.class, tyres)));
        // A null map sums to 0 rather than throwing.
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(service, "sumAbnormalState", ClassParameter.from(HashMap.class, null)));

        ArrayList<TireAlarmBean> alarms = new ArrayList<>();
        ArrayList<TireAlarmBean> special = new ArrayList<>();
        // All six alarm flags on one tyre: four land in alarms and two in special, each named as
        // position then alarm type code, so "31" is tyre 3 with type 1.
        int all = Receiver.HIGH_PRESSURE | Receiver.LOW_PRESSURE | Receiver.FAST_LEAK | Receiver.HIGH_TEMPERATURE
                | Receiver.LONG_INVALID | Receiver.LOW_POWER;
        assertTrue(collect(service, tyre(3, all), alarms, special));
        assertEquals("31 32 33 34", names(alarms));
        assertEquals("35 36", names(special));
        alarms.clear();
        special.clear();
        assertTrue(collect(service, tyre(2, Receiver.SLOW_LEAK), alarms, special)); // an alarm without a clip
        assertTrue(alarms.isEmpty() && special.isEmpty());
        // collectAlarms returns false when the state carries no alarm, here SHORT_INVALID alone,
        // and for a null bean.
        assertFalse(collect(service, tyre(2, Receiver.SHORT_INVALID), alarms, special));
        assertFalse(collect(service, null, alarms, special));
    }

    private static boolean collect(HandlerService service, TyreInfoBean bean, ArrayList<TireAlarmBean> alarms, ArrayList<TireAlarmBean> special) {
        // ClassParameter supplies the declared parameter types, which ReflectionHelpers needs to
        // find the private method and cannot infer from a null argument.
        return ReflectionHelpers.callInstanceMethod(service, "collectAlarms", ClassParameter.from(TyreInfoBean.class, bean),
                ClassParameter.from(ArrayList.class, alarms), ClassParameter.from(ArrayList.class, special));
    }

    private static String names(List<TireAlarmBean> alarms) {
        StringBuilder sb = new StringBuilder();
        // Joins position and type code for each alarm with single spaces; tyre 3 with types 1 and
        // 2 becomes "31 32".
        for (TireAlarmBean a : alarms) sb.append(sb.length() > 0 ? " " : "").append(a.getTirePosition()).append(a.getAlarmType().getType());
        return sb.toString();
    }

    /** A playlist that may always play and marks ended[0] when it reports the end. */
    private static AudioPlaylistPlayer playlist(List<AssetFileDescriptor> first, List<AssetFileDescriptor> second, final boolean[] ended) {
        return new AudioPlaylistPlayer(first, second) {
            @Override
            public boolean canPlay() {
                return true;
            }

            @Override
            public void onPlaybackFailed() {
                ended[0] = true;
            }
        };
    }

    @Test
    public void playlistLoopsThe1stListFor30SecondsThenPlaysThe2ndTwiceAndReportsTheEnd() {
        AppRun.prepare();
        List<String> clips = AppRun.recordClips();
        List<AssetFileDescriptor> first = AppUpdateHelper.loadAlarmSoundFiles(Arrays.asList(
                new TireAlarmBean(2, AlarmType.AirLow), new TireAlarmBean(1, AlarmType.AirHight)));
        List<AssetFileDescriptor> second = AppUpdateHelper.loadAlarmSoundFiles(Collections.singletonList(
                new TireAlarmBean(4, AlarmType.LowPower)));
        final boolean[] ended = {false};
        AudioPlaylistPlayer player = playlist(first, second, ended);
        player.start();
        // At 300 ms a clip, clips start at 0, 300, 600 and 900 ms in the first second, which plays
        // the two-clip list twice.
        idle(1000); // 300 ms a clip
        assertEquals(Arrays.asList("alarm22", "alarm11", "alarm22", "alarm11"), clips);
        // the 30 s are wall-clock time, which Robolectric's looper does not move: start() is moved 30 s back
        long startedAt = ReflectionHelpers.getField(player, "startedAt");
        // With the start 30 s back, the clip started at 900 ms finishes and no further first-list
        // clip begins, so the 30 s check is made before each next clip.
        ReflectionHelpers.setField(player, "startedAt", startedAt - 30000);
        idle(2000);
        // The second list plays exactly twice, 600 ms in all, and then the end is reported through
        // onPlaybackFailed.
        assertEquals(Arrays.asList("alarm22", "alarm11", "alarm22", "alarm11", "alarm46", "alarm46"), clips);
        assertTrue(ended[0]);
    }

    @Test
    public void losingFocusMovesOnToTheNextClipAndACallSkipsEveryClipUntilTheEnd() {
        AppRun.prepare();
        List<String> clips = AppRun.recordClips();
        final boolean[] ended = {false};
        AudioPlaylistPlayer player = playlist(AppUpdateHelper.loadAlarmSoundFiles(Arrays.asList(
                new TireAlarmBean(2, AlarmType.AirLow), new TireAlarmBean(1, AlarmType.AirHight))), null, ended);
        player.start();
        idle(100);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Fires focus loss on the listener of the last focus request, as the system would.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(400);
        // Trace: alarm22 starts at 0, the focus loss at 100 ms starts alarm11, which ends at 400
        // and starts alarm22, so three clips have played by 500 ms.
        assertEquals(Arrays.asList("alarm22", "alarm11", "alarm22"), clips);
        player.release();

        // during a call each clip is skipped: the list runs its 30 s and the end is reported
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // OFFHOOK makes the player skip each clip; with its start moved 30 s back, the single list
        // is over at its first check, so the end is reported within 100 ms and nothing plays.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        player = playlist(AppUpdateHelper.loadAlarmSoundFiles(Collections.singletonList(
                new TireAlarmBean(2, AlarmType.AirLow))), null, ended);
        player.start();
        ReflectionHelpers.setField(player, "startedAt", (long) ReflectionHelpers.getField(player, "startedAt") - 30000);
        idle(100);
        assertTrue(ended[0]);
        assertFalse(MultiPlayer.getInstance().isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE); // the one MultiPlayer outlives this test
    }

    @Test
    public void blinkersKeepTheirTiming() {
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        // expected lists what shows at each second from 0 to 4 with a count of 2: red, gray, red,
        // then the background drawable at 3 s and still at 4 s.
        new ImageBlinker(image, R.drawable.icon_wheelaram_red, R.drawable.icon_wheel_gray, 2, R.drawable.icon_wheel_backgray).start();
        int[] expected = {R.drawable.icon_wheelaram_red, R.drawable.icon_wheel_gray, R.drawable.icon_wheelaram_red,
                R.drawable.icon_wheel_backgray, R.drawable.icon_wheel_backgray};
        for (int second = 0; second < expected.length; second++) {
            assertEquals("at " + second + " s", expected[second], shadowOf(image.getDrawable()).getCreatedFromResId());
            idle(1000);
        }
        new InfiniteImageBlinker(image, R.drawable.icon_wheelaram_red, R.drawable.icon_wheel_gray).start();
        // Red at 20 s and gray at 21 s show that the infinite blinker still alternates each
        // second.
        idle(20000);
        assertEquals(R.drawable.icon_wheelaram_red, shadowOf(image.getDrawable()).getCreatedFromResId());
        idle(1000);
        assertEquals(R.drawable.icon_wheel_gray, shadowOf(image.getDrawable()).getCreatedFromResId());

        ImageView wheel = new ImageView(RuntimeEnvironment.getApplication());
        new WheelIndicator(wheel, R.drawable.icon_wheel_gray, R.drawable.icon_wheelaram_red).start();
        // Samples 100 ms either side of 3.5 s, 4 s and 7.5 s pin the red flash to start between
        // 3.4 and 3.6 s, end between 3.9 and 4.1 s, and return between 7.4 and 7.6 s.
        int[] at = {0, 3400, 3600, 3900, 4100, 7400, 7600};
        int[] shown = {R.drawable.icon_wheel_gray, R.drawable.icon_wheel_gray, R.drawable.icon_wheelaram_red,
                R.drawable.icon_wheelaram_red, R.drawable.icon_wheel_gray, R.drawable.icon_wheel_gray, R.drawable.icon_wheelaram_red};
        for (int i = 0; i < at.length; i++) {
            idle(at[i] - (i == 0 ? 0 : at[i - 1]));
            assertEquals("at " + at[i] + " ms", shown[i], shadowOf(wheel.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void clampKeepsTheWindowOnScreen() {
        // Overlay permission is granted in the shadow so that show() can add the window.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        OverlayWindow window = new OverlayWindow(R.layout.layout_floating_button, 64, 64);
        assertTrue(window.show());
        idle(100);
        // For the 64 by 64 window, moveTo clamps x to 0..screenWidth-64 and y to
        // 0..screenHeight-64: an x just past the right limit is pulled back, and a y of -5 becomes
        // 0.
        window.moveTo(OverlayWindow.screenWidth - 10, -5);
        assertEquals(OverlayWindow.screenWidth - 64, window.getParams().x);
        assertEquals(0, window.getParams().y);
        window.moveTo(-30, OverlayWindow.screenHeight);
        assertEquals(0, window.getParams().x);
        assertEquals(OverlayWindow.screenHeight - 64, window.getParams().y);
        // A position already inside the screen is kept as given.
        window.moveTo(100, 200);
        assertEquals(100, window.getParams().x);
        assertEquals(200, window.getParams().y);
        window.hide();
    }
}
