package mate.steel.com.t620.flags;

/**
 * 已恢复默认设置
 */
public class ResetEvent {
}
