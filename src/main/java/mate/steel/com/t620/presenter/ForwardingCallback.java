/*
 * Wraps a Callback and passes each connection event on to it, ignoring events when the wrapped
 * callback is null.
 */
package mate.steel.com.t620.presenter;

public class ForwardingCallback implements Callback {
    /**
     * Set only in the constructor, so a null given there keeps every event ignored.
     */
    private Callback delegate;

    /**
     * 将各回调转发给传入的回调，传入null时不做任何处理
     */
    public ForwardingCallback(Callback callback) {
        this.delegate = callback;
    }

    @Override
    public void onStartConnect() {
        if (delegate != null) {
            delegate.onStartConnect();
        }
    }


    @Override
    public void onConnectFail() {
        if (delegate != null) {
            delegate.onConnectFail();
        }
    }


    @Override
    public void onDisconnect() {
        if (delegate != null) {
            delegate.onDisconnect();
        }
    }


    @Override
    public void onConnectSuccess() {
        if (delegate != null) {
            delegate.onConnectSuccess();
        }
    }
}
