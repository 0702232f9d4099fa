package mate.steel.com.t620.presenter;

/**
 * Every method checks the delegate, so passing null turns all lifecycle callbacks into no-ops
 * instead of throwing.
 */
public class ForwardingCallback implements Callback {
    private Callback delegate;

    /**
     * 将各回调转发给传入的回调，传入null时不做任何处理
     */
    public ForwardingCallback(Callback callback) {
        this.delegate = callback;
    }

    @Override
    public void onStart() {
        if (delegate != null) {
            delegate.onStart();
        }
    }


    @Override
    public void onStop() {
        if (delegate != null) {
            delegate.onStop();
        }
    }


    @Override
    public void onPause() {
        if (delegate != null) {
            delegate.onPause();
        }
    }


    @Override
    public void onResume() {
        if (delegate != null) {
            delegate.onResume();
        }
    }
}
