package mate.steel.com.t620.flags;

/**
 * 关闭自动结束的界面
 */
public class AutoFinishEvent {
}
