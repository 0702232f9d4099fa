package mate.steel.com.t620.presenter;

import android.os.Bundle;

/**
 * Presenter：包括生命周期方法、callback设置（调用的回调）
 * 业务处理（调用的handle）
 */
public interface Presenter extends Lifecycle2 {
    /**
     * callback设置(调用的回调）
     */
    void setCallback(Callback callback);

    /**
     * 通用事件
     */
    boolean handleEvent(Object[] args);

    /**
     * 业务命令处理（调用的handle）
     */
    boolean handleCommand(Object[] args);

    /**
     * Fragment或者是Activity恢复状态
     */
    void restoreState(Bundle savedInstanceState);

    /**
     * 是否就绪
     */
    boolean isReady();

    /**
     * 销毁
     */
    void onDestroy();
}
