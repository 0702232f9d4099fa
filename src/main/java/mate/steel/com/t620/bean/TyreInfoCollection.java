package mate.steel.com.t620.bean;

import java.util.HashMap;

/**
 * 轮胎信息集合，key为轮胎位置
 */
public class TyreInfoCollection<K, V extends TyreInfoBean> extends HashMap<K, V> {

    @Override
    public V get(Object key) {
        return super.get(key);
    }

    /**
     * True when some tyre reports a slow leak and no tyre reports any other alarm.
     */
    public boolean onlyHasSlowLeak() {
        boolean slowLeak = false;
        for (V tyre : values()) {
            if (tyre == null || !tyre.isAbnormal()) continue;
            if ((tyre.getState() & TyreInfoBean.ALARM_MASK) != TyreInfoBean.SLOW_LEAK) return false;
            slowLeak = true;
        }
        return slowLeak;
    }
}
