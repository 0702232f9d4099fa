/*
 * Adds a timeout to Request through a task that start posts on the queue's write handler and that
 * finish or cancel removes. attach copies the write and main handlers and the listener from the
 * queue, so attach must come before start for any timeout to be armed. When the task wins, it
 * finishes the request, posts the callbacks to the main handler and calls the queue's onTimeout,
 * which dispatches the next request.
 */
package mate.steel.com.t620.queue;

import android.os.Handler;
import android.util.Log;

/**
 * Finishes itself timeoutMs after start on the write handler, unless it finished earlier. Its
 * failure callback gets true on timeout and on a cancel caused by disconnect.
 */
public class TimeoutRequest extends Request {
    private static final String TAG = "i";
    private Runnable timeoutTask;
    private Handler handler;
    private TimeoutListener timeoutListener;
    private ResultCallback<Boolean> failureCallback;
    private ResultCallback<Boolean> timeoutCallback;
    protected Handler callbackHandler;
    /**
     * Set by send; a value of 0 or less means start arms no timer and only logs a warning.
     */
    long timeoutMs;

    TimeoutRequest() {
    }

    private Runnable getTimeoutTask() {
        // Created lazily. It is cleared only when it runs, so send refuses while it
        // exists.
        if (timeoutTask == null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    //避免finish两次
                    try {
                        timeoutTask = null;
                        if (!TimeoutRequest.this.isFinished()) {
                            TimeoutRequest.this.finish();
                            notifyTimeout();
                            if (timeoutListener != null) {
                                // The queue reacts only if this request is still its current
                                // request.
                                timeoutListener.onTimeout(TimeoutRequest.this);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return timeoutTask;
    }

    @Override
    public void cancel() {
        if (handler != null) {
            // Removed before super.cancel so the timer cannot fire on a canceled request.
            handler.removeCallbacks(timeoutTask);
        }
        Logger.info(">>>>>>>>>>>>cancel request");
        super.cancel();
    }

    @Override
    public void onCanceled() {
        super.onCanceled();
        // Called directly, not posted, so here the failure callback runs on the caller's thread,
        // unlike on timeout; the check means it has effect only before cancel or finish set
        // finished.
        if (!isFinished()) {
            if (failureCallback != null) {
                failureCallback.accept(true);
            }
        }
    }

    @Override
    void finish() {
        super.finish();
        if (handler != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    @Override
    void start() {
        if (timeoutMs > 0 && handler != null) {
            // Removing first keeps a restarted request from having two timers. Example: send(500)
            // dispatched at time t fires at t+500 unless a valid reply at, say, t+120 finishes the
            // request and removes the task.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(getTimeoutTask(), timeoutMs);
        } else {
            Log.w(TAG, ">>>>>>>>超时时间小于等于0，或未初始化<<<<<<<<<");
        }
        super.start();
    }

    @Override
    Request attach(RequestQueue queue) {
        // The timeout runs on the write thread, which lets onTimeout dispatch the next request
        // without posting.
        handler = queue.writeHandler;
        callbackHandler = queue.mainHandler;
        timeoutListener = queue;
        return super.attach(queue);
    }

    /**
     * submit the request with timeout milliseconds
     */
    public boolean send(long timeout) {
        if (timeoutTask != null) return false;
        timeoutMs = timeout;
        return super.submit();
    }


    protected void notifyTimeout() {
        if (callbackHandler != null && this.failureCallback != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (failureCallback != null) {
                        failureCallback.accept(true);
                    }
                }
            });
        }
        if (callbackHandler != null && this.timeoutCallback != null) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (timeoutCallback != null) {
                        timeoutCallback.accept(true);
                    }
                }
            });
        }
    }

    public TimeoutRequest setOnFailure(ResultCallback<Boolean> callback) {
        this.failureCallback = callback;
        return this;
    }

    /**
     * Gets true only when the timeout finishes the request, after the failure callback.
     */
    public TimeoutRequest setTimeoutCallback(ResultCallback<Boolean> timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
        return this;
    }
}
