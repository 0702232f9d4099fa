/*
 * Event carrying one untyped payload; receivers must cast getData() to the type they expect.
 */
package mate.steel.com.t620.flags;

/**
 * 轮胎信息更新，data为轮胎信息集合
 */
public class SettingInfoEvent {
    private Object data;

    public SettingInfoEvent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
