/*
 * Holds one boolean set by the constructor; with no setter, it stays fixed.
 */
package mate.steel.com.t620.flags;

/**
 * 保存一个布尔标记
 */
public class ToggleFlag {

    private boolean flag = false;

    public ToggleFlag(boolean isOpen) {
        flag = isOpen;
    }

    public boolean getFlag() {
        return flag;
    }

}
