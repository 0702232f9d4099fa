package mate.steel.com.t620.flags;

/**
 * 胎压单位已更改
 */
public class UnitChangeEvent {
}
