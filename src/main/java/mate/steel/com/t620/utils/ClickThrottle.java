/*
 * Counts clicks and fires a callback on every maxCount-th click, working as a multi-tap trigger.
 * With resetOnDelay on, each counted click restarts a 1.5 second timer on a main-thread handler
 * that drops the count back to 1, so the taps must come close together. bind wires a view's click
 * listener to onTrigger and wraps the given listener as the callback.
 */
package mate.steel.com.t620.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import mate.steel.com.t620.queue.ResultCallback;

public class ClickThrottle {
    /**
     * Starts at 1, so the first click is compared as count 1.
     */
    private int clickCount = 1;
    private int maxCount = Integer.MAX_VALUE;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ResultCallback callback;
    private boolean resetOnDelay = true;
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            clickCount = 1;
        }
    };

    /**
     * Cancels any pending timer as well, so it cannot fire after the count was reset by hand.
     */
    public void reset() {
        handler.removeCallbacks(resetRunnable);
        clickCount = 1;
    }

    //是否重置倒计时
    public final void setConfig(final ResultCallback callback, final int maxCount, boolean resetOnDelay) {
        this.maxCount = maxCount;
        this.callback = callback;
        this.resetOnDelay = resetOnDelay;
    }

    /**
     * The listener runs on the maxCount-th click of the view.
     */
    public final void bind(final View view, final View.OnClickListener listener, final int maxCount, boolean resetOnDelay) {
        setConfig(new ResultCallback() {
            @Override
            public void accept(Object result) {
                listener.onClick(view);
            }
        }, maxCount, resetOnDelay);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTrigger();
            }
        });
    }

    public final void onTrigger() {
        // Example with maxCount 3: click one sees 1 and moves to 2, click two moves to 3, click
        // three sees 3 >= 3, fires and resets to 1. A maxCount of 1 or less fires on every click.
        if (clickCount >= maxCount) {
            //恢复计数
            clickCount = 1;
            if (callback != null) {
                callback.accept(null);
            }
        } else {
            if (resetOnDelay) { //重置倒计时&计数
                handler.removeCallbacks(resetRunnable);
                handler.postDelayed(resetRunnable, 1500);
            }
            clickCount++;
        }
    }
}
