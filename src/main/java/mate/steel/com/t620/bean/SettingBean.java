/*
 * Holds tyre alarm settings: two pressure limits stored as ten times their value, and a
 * temperature threshold. It renders each as plain text or as unit text through the TyreService
 * singleton.
 */
package mate.steel.com.t620.bean;

import java.io.Serializable;

import mate.steel.com.t620.service2.TyreService;

/**
 * 轮胎参数设置得bean（最大值、最小值、温度）
 * 这个实体类可以设置上下限、温度等
 */
public class SettingBean implements Serializable {
    private int maxAirValue;//最大气压，按十倍值存储
    private int minAirValue;//最小气压，按十倍值存储
    private int tpValue;//温度阈值

    public String getMaxAirStrValue() {
        // For example, 235 gives "23.5". The split into quotient and remainder gives one decimal
        // place for non-negative values.
        return "" + (maxAirValue / 10) + "." + (maxAirValue % 10);
    }

    public int getMaxAirValue() {
        return maxAirValue;
    }

    public String getMaxAirValueWithUnit() {
        // The same one-decimal text is parsed back to a float, so 235 becomes 23.5f. The float
        // then goes to formatPressure, which needs TyreService.getInstance() to be usable.
        float value = Float.parseFloat("" + (maxAirValue / 10) + "." + (maxAirValue % 10));
        return TyreService.getInstance().formatPressure(value);
    }

    public String getMinAirStrValue() {
        return "" + (minAirValue / 10) + "." + (minAirValue % 10);
    }

    public int getMinAirValue() {
        return minAirValue;
    }

    public String getMinAirValueWithUnit() {
        float value = Float.parseFloat("" + (minAirValue / 10) + "." + (minAirValue % 10));
        return TyreService.getInstance().formatPressure(value);
    }

    public String getTpStrValue() {
        return "" + tpValue;
    }

    public int getTpValue() {
        return tpValue;
    }

    public String getTpValueWithUnit() {
        // The temperature is passed as stored, with no tenfold scaling.
        return TyreService.getInstance().formatTemperature(tpValue);
    }

    public void setMaxAirValue(int maxAirValue) {
        this.maxAirValue = maxAirValue;
    }

    public void setMinAirValue(int minAirValue) {
        this.minAirValue = minAirValue;
    }

    public void setTpValue(int tpValue) {
        this.tpValue = tpValue;
    }

    @Override
    public String toString() {
        // Shows both the one-decimal strings and the raw tenfold integers, for comparing the two
        // forms.
        return "SettingBean{" +
                "getMaxAirStrValue='" + getMaxAirStrValue() + '\'' +
                ", getMinAirStrValue='" + getMinAirStrValue() + '\'' +
                ", getTpStrValue='" + getTpStrValue() + '\'' +
                ", maxAirValue=" + maxAirValue +
                ", minAirValue=" + minAirValue +
                ", tpValue=" + tpValue +
                '}';
    }
}
