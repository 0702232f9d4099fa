/*
 * Holds one tyre's latest reading: position, sensor ID, pressure and temperature both as numbers
 * and as display strings, and a status byte. The predicate methods, isAbnormal and getStateDescri
 * all test bits of that one state field, so setState is the single input that drives every alarm
 * answer. Numeric and text values are set separately and are not kept in step by this class.
 */
package mate.steel.com.t620.bean;

import android.content.Context;

import mate.steel.com.t620.R;

/**
 * 轮胎信息：位置、传感器ID、胎压(bar)、温度(℃)、状态字节
 */
public class TyreInfoBean implements java.io.Serializable {
    // 状态字节各位的含义
    public static final int FAST_LEAK = 0x01;
    public static final int SLOW_LEAK = 0x02;
    public static final int HIGH_PRESSURE = 0x04;
    public static final int LOW_PRESSURE = 0x08;
    public static final int HIGH_TEMPERATURE = 0x10;
    public static final int LOW_POWER = 0x20;
    /** 长时间收不到传感器信号 */
    public static final int LONG_INVALID = 0x40;
    /** 短时间收不到传感器信号，不算报警 */
    public static final int SHORT_INVALID = 0x80;
    /**
     * Covers the seven bits FAST_LEAK through LONG_INVALID and leaves out SHORT_INVALID (0x80), so
     * a brief signal gap alone never makes isAbnormal true.
     */
    public static final int ALARM_MASK = 0x7F;

    /** 未学习的位置传感器ID为FFFFFF */
    private static final String CLEARED_SENSOR_ID = "0xFFFFFF";

    /**
     * Indexed by position minus one, so position 1 maps to the first entry; getStateDescri only
     * looks here for positions 1 to 4.
     */
    private static final int[] POSITION_NAMES = {R.string.str_tyre_right_front, R.string.str_tyre_left_front,
            R.string.str_tyre_right_rear, R.string.str_tyre_left_rear};

    private int position;
    /**
     * Starts as an empty string rather than null, so toString shows an empty ID and isClearMask is
     * false before any sensor is set.
     */
    private String sensorId = "";
    private float airValue;
    private String airPressure;
    private String temperature;
    private int temperatureValue;
    private int state;
    /**
     * Both distortion counters are only stored and returned here; nothing in this class reads or
     * changes them.
     */
    private int airValueDistortCount;
    private int temperatureValueDistortCount;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public float getAirValue() {
        return airValue;
    }

    public void setAirValue(float airValue) {
        this.airValue = airValue;
    }

    public String getAirPressure() {
        return airPressure;
    }

    public void setAirPressure(String airPressure) {
        this.airPressure = airPressure;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public int getTemperatureValue() {
        return temperatureValue;
    }

    public void setTemperatureValue(int temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // Keeps only the low 8 bits, so a sign-extended byte such as -127 is stored as 0x81 (129)
        // and the SHORT_INVALID test still works.
        this.state = state & 0xFF;
    }

    public int getAirValueDistortCount() {
        return airValueDistortCount;
    }

    public void setAirValueDistortCount(int airValueDistortCount) {
        this.airValueDistortCount = airValueDistortCount;
    }

    public int getTemperatureValueDistortCount() {
        return temperatureValueDistortCount;
    }

    public void setTemperatureValueDistortCount(int temperatureValueDistortCount) {
        this.temperatureValueDistortCount = temperatureValueDistortCount;
    }

    public boolean isFastLeak() {
        return (state & FAST_LEAK) != 0;
    }

    public boolean isSlowLeak() {
        return (state & SLOW_LEAK) != 0;
    }

    public boolean isHightAp() {
        return (state & HIGH_PRESSURE) != 0;
    }

    public boolean isLowAp() {
        return (state & LOW_PRESSURE) != 0;
    }

    public boolean isTpAbnormal() {
        return (state & HIGH_TEMPERATURE) != 0;
    }

    public boolean isLowPower() {
        return (state & LOW_POWER) != 0;
    }

    public boolean isTyreLongInvalid() {
        return (state & LONG_INVALID) != 0;
    }

    public boolean isTyreShortInvalid() {
        return (state & SHORT_INVALID) != 0;
    }

    /**
     * 有任一报警位
     */
    public boolean isAbnormal() {
        // For example state 0x80 gives false, while 0x82 gives true because of the slow-leak bit.
        return (state & ALARM_MASK) != 0;
    }

    /**
     * 该位置没有学习传感器，按无数据显示
     */
    public boolean isClearMask() {
        // The comparison ignores case, so a lower-case ID also counts as cleared.
        return CLEARED_SENSOR_ID.equalsIgnoreCase(sensorId);
    }

    /**
     * 报警描述，例如 "左前轮:快速漏气 "
     */
    public String getStateDescri(Context context) {
        StringBuilder sb = new StringBuilder();
        // A position outside 1 to 4 gets no name prefix, and the text starts straight with the
        // state names.
        if (position >= 1 && position <= POSITION_NAMES.length) {
            sb.append(context.getString(POSITION_NAMES[position - 1])).append(":");
        }
        // The order of this table sets the order of names in the text; SHORT_INVALID is not
        // listed, so it never appears.
        int[][] states = {{FAST_LEAK, R.string.str_state_fast_leak}, {SLOW_LEAK, R.string.str_state_slow_leak},
                {HIGH_PRESSURE, R.string.str_state_high_pressure}, {LOW_PRESSURE, R.string.str_state_low_pressure},
                {HIGH_TEMPERATURE, R.string.str_state_high_temperature}, {LOW_POWER, R.string.str_state_low_power},
                {LONG_INVALID, R.string.str_state_sensor_lost}};
        // Empty before the first match and a comma after it, so names are joined without a leading
        // comma.
        String separator = "";
        for (int[] item : states) {
            if ((state & item[0]) != 0) {
                sb.append(separator).append(context.getString(item[1]));
                separator = ",";
            }
        }
        // The result ends in a space in every case; with no alarm bits and a valid position it is
        // just the name, a colon and the space.
        return sb.append(" ").toString();
    }

    @Override
    public String toString() {
        // Leaves out airPressure, temperatureValue and both distortion counters.
        return "TyreInfoBean{" +
                "position=" + position +
                ", sensorId='" + sensorId + '\'' +
                ", airValue=" + airValue +
                ", temperature='" + temperature + '\'' +
                ", state=" + state +
                '}';
    }
}
