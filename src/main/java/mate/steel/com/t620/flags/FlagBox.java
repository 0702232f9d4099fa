/*
 * Holds one boolean, set in the constructor and only read back afterwards.
 */
package mate.steel.com.t620.flags;

/**
 * 一个标记真假值的盒子
 */
public class FlagBox {
    private boolean flag;

    public FlagBox(boolean value) {
        flag = value;
    }

    public boolean getFlag() {
        return flag;
    }
}
