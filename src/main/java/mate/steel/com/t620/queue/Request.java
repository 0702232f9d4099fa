/*
 * Base for queued work. A request is attached to a RequestQueue, submitted, started by the queue's
 * dispatcher and then finished or canceled. Start and completion callbacks are posted to the
 * queue's main-thread handler. They are held through weak references, so a callback the caller
 * does not keep alive elsewhere may be dropped without running.
 */
package mate.steel.com.t620.queue;

import java.lang.ref.WeakReference;

public abstract class Request {
    private boolean finished;

    private WeakReference<ResultCallback<Boolean>> startCallback;
    private WeakReference<ResultCallback<Boolean>> completeCallback;
    private boolean started;
    private RequestQueue queue;
    /**
     * Set by RequestQueue.enqueue and never cleared here, so a request is accepted into a queue
     * only once.
     */
    boolean queued;

    public Request() {

    }

    /**
     * Fires only for a started request and resets started, so a second call posts nothing.
     */
    private synchronized void notifyCompleted() {
        if (started && queue != null && queue.mainHandler != null
                && completeCallback != null && completeCallback.get() != null) {
            queue.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ResultCallback<Boolean> callback = completeCallback == null ? null : completeCallback.get();
                    if (callback == null) return;
                    callback.accept(true);
                }
            });

        }
        started = false;

    }

    public void cancel() {
        if (!finished) {
            finished = true;
            // Needs attach to have run first; removeRequest also lets the queue go on to the next
            // request.
            queue.removeRequest(this);
            notifyCompleted();
        }
    }

    public boolean submit() {
        return queue.enqueue(this);
    }

    final boolean isFinished() {
        return finished;
    }

    public void setStartCallback(ResultCallback<Boolean> callback) {
        startCallback = new WeakReference<>(callback);
    }

    void finish() {
        if (!finished) {
            finished = true;
            this.notifyCompleted();
        }
    }

    void start() {
        started = true;
        if (queue != null && queue.mainHandler != null) {
            // With no live start callback nothing is posted, but started is still set above so
            // completion can be reported.
            if (startCallback == null || startCallback.get() == null) return;
            queue.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ResultCallback<Boolean> callback = startCallback == null ? null : startCallback.get();
                    if (callback == null) return;
                    callback.accept(true);
                }
            });
        }
    }

    Request attach(RequestQueue queue) {
        this.queue = queue;
        return this;
    }

    public void onCanceled() {

    }

}
