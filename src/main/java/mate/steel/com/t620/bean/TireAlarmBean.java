/*
 * Immutable pairing of one tyre position with one alarm kind; both fields are set in the
 * constructor and only getters are offered.
 */
package mate.steel.com.t620.bean;

/**
 * 一个轮胎的一项预警，对应语音文件 assets/alarm/alarm{位置}{类型}.wav
 */
public class TireAlarmBean {
    public enum AlarmType {
        /**
         * Each constant carries a fixed code from 1 to 6, which getType() returns; it equals
         * ordinal() plus one only because of the current declaration order.
         */
        AirHight(1), AirLow(2), FastLeak(3), TpHight(4), TyreLose(5), LowPower(6);

        private final int type;

        AlarmType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    private int tirePosition;
    private AlarmType alarmType;

    public TireAlarmBean(int tirePosition, AlarmType alarmType) {
        this.tirePosition = tirePosition;
        this.alarmType = alarmType;
    }

    public int getTirePosition() {
        return tirePosition;
    }

    public AlarmType getAlarmType() {
        return alarmType;
    }
}
