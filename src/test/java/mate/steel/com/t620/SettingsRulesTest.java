/*
 * Checks the rules under the settings screens without going through them. `SettingBean` keeps
 * pressure in tenths of a bar and temperature in whole ℃. `TyreService` formats these in the
 * chosen unit, and `AppUpdateHelper` provides the allowed limit lists. `pick` opens
 * `MinMaxSettingsActivity` over the limits cached in `TyreService`, optionally drags its wheel,
 * and backs out so the result can be read. `coldApp` runs before and after every test, so a unit
 * or bean set in one test does not leak into the next.
 */
package mate.steel.com.t620;

import android.app.Activity;
import android.content.Intent;

import com.blankj.utilcode.util.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import mate.steel.com.t620.activity.MinMaxSettingsActivity;
import mate.steel.com.t620.bean.SettingBean;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.NumberPickerView;

import static mate.steel.com.t620.appupdate.AppUpdateHelper.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the settings screens rest on: tenths, unit strings, limit lists, crossing checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class SettingsRulesTest {
    /**
     * This is the shared `TyreService` instance. Unit and cached bean changes made through it are
     * cleared by `coldApp`.
     */
    private final TyreService service = TyreService.getInstance();

    @Before
    @After
    public void coldApp() {
        AppRun.freshPrefs();
        service.setSettingBean(null);
    }

    /**
     * `max` and `min` are tenths of a bar, so 325 is 32.5 and 17 is 1.7. `celsius` is whole
     * degrees.
     */
    private static SettingBean bean(int max, int min, int celsius) {
        SettingBean bean = new SettingBean();
        bean.setMaxAirValue(max);
        bean.setMinAirValue(min);
        bean.setTpValue(celsius);
        return bean;
    }

    @Test
    public void tenthsOfBarAndDegreesShowInTheChosenUnitCutNotRounded() {
        SettingBean bean = bean(325, 17, 80);
        assertEquals(Arrays.asList("32.5", "1.7", "80"), Arrays.asList(bean.getMaxAirStrValue(), bean.getMinAirStrValue(), bean.getTpStrValue()));
        assertEquals(Arrays.asList("32.5", "1.7", "80"), Arrays.asList(bean.getMaxAirValueWithUnit(), bean.getMinAirValueWithUnit(), bean.getTpValueWithUnit()));

        // The expected psi values match 14.5 per bar cut to one decimal: 32.5 gives 471.25 and
        // shows 471.2, and 1.7 gives 24.65 and shows 24.6.
        service.setAirUnit("Psi");
        assertEquals(Arrays.asList("471.2", "24.6"), Arrays.asList(bean.getMaxAirValueWithUnit(), bean.getMinAirValueWithUnit()));
        assertEquals("29.0", service.formatPressure(2.0f));
        // temperatures: whole degrees in the stored unit
        SPUtils.getInstance("preference").put("PER_KEY_TP_UNIT", "℉");
        assertEquals(Arrays.asList("176", "32"), Arrays.asList(service.formatTemperature(80), service.formatTemperature(0)));
        // A different bean with the same temperature gives the same result. The temperature unit
        // comes from preferences, not from the bean's pressure values.
        assertEquals("176", bean(33, 17, 80).getTpValueWithUnit());
    }

    private static java.util.List<Integer> range(int first, int last) {
        // Both ends are included, so `range(26, 60)` has 35 values.
        return java.util.stream.IntStream.rangeClosed(first, last).boxed().collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void limitListsSpanTheirRangesAndShowInTheChosenUnit() {
        // In tenths, the upper pressure runs 2.6 to 6.0 bar and the lower 0.9 to 3.9 bar;
        // temperatures run 70 to 90 ℃. The validity checks accept exactly these ends and reject
        // the value just outside each.
        assertEquals(range(26, 60), getMaxPressureValues());
        assertEquals(range(9, 39), getMinPressureValues());
        assertEquals(range(70, 90), getTemperatureValues());
        assertTrue(isValidMaxPressure(26) && isValidMinPressure(39) && isValidTemperature(90));
        assertFalse(isValidMaxPressure(25) || isValidMinPressure(40) || isValidTemperature(69));
        assertEquals("70", getTemperatureDisplayValues()[0]);
        assertEquals(Arrays.asList("2.6", "0.9"), Arrays.asList(getMaxPressureDisplayValues()[0], getMinPressureDisplayValues()[0]));
        service.setAirUnit("Psi");
        // The first rows in psi are 2.6 × 14.5 = 37.7 and 0.9 × 14.5 = 13.05, which is cut to
        // 13.0.
        assertEquals(Arrays.asList("37.7", "13.0"), Arrays.asList(getMaxPressureDisplayValues()[0], getMinPressureDisplayValues()[0]));
    }

    /** A limit's picker over the cached limits: drag rows, then back. */
    private static Activity pick(String type, int rows) {
        // The `limitSetType` extra chooses which limit the wheel edits. Its starting row comes
        // from the bean set through `setSettingBean`.
        Activity picker = Robolectric.buildActivity(MinMaxSettingsActivity.class, new Intent().putExtra("limitSetType", type)).setup().get();
        AppRun.run(100);
        // `drag` moves the wheel by whole rows. A row count of 0 leaves the wheel untouched.
        if (rows != 0) SettingsTest.drag((NumberPickerView) picker.findViewById(R.id.numberWheelView), rows);
        // Backing out is what returns the picked value as the screen's result.
        picker.onBackPressed();
        return picker;
    }

    @Test
    public void equalPressureLimitsPassALimitOutsideTheListOpensAtTheFirstRowAndNoScrollReturnsNothing() {
        service.setSettingBean(bean(30, 28, 85));
        Activity picker = pick("pressureLowerLimit", 2); // 2.8 -> 3.0, the upper limit itself
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result lists upper pressure, lower pressure and temperature. A lower limit equal to
        // the upper one (30, 30) is accepted.
        assertArrayEquals(new int[]{30, 30, 85}, shadowOf(picker).getResultIntent().getIntArrayExtra("setLimit"));

        // Backing out without scrolling returns `RESULT_CANCELED` and no limits.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick("temperatureUpperLimit", 0)).getResultCode());

        service.setSettingBean(bean(70, 28, 85));
        // An upper limit of 70 is not in the 26 to 60 list, so the wheel opens at index 0 (2.6
        // bar).
        assertEquals(0, ((NumberPickerView) pick("pressureUpperLimit", 0).findViewById(R.id.numberWheelView)).getValue());
    }
}
