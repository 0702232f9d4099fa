package mate.steel.com.t620.presenter;

import android.os.Bundle;

/**
 * Presenter：包括生命周期方法、callback设置（调用的回调）
 * 连接、断开与串口读写
 */
public interface Presenter extends Lifecycle2 {
    /**
     * callback设置(调用的回调）
     */
    void setCallback(Callback callback);

    /**
     * 是否已连接
     */
    boolean isConnected(Object[] args);

    /**
     * 断开连接
     */
    boolean disconnect(Object[] args);

    /**
     * 设置串口参数：波特率、数据位、停止位、校验位
     */
    void setInitParams(Bundle params);

    /**
     * 连接设备
     */
    boolean connect();

    /**
     * 销毁
     */
    void onDestroy();
}
