package mate.steel.com.t620.presenter;

/**
 * 连接状态回调：开始连接、连接成功、连接失败、断开连接
 */
public interface Callback {
    /**
     * 开始连接
     */
    void onStartConnect();

    /**
     * 连接成功
     */
    void onConnectSuccess();

    /**
     * 连接失败
     */
    void onConnectFail();

    /**
     * 断开连接
     */
    void onDisconnect();
}
