/*
 * Runs requests against the USB connection one at a time. submit adds a request to a deque and
 * posts dispatchNext to a dedicated write thread, which writes the request and posts its boolean
 * result to the main thread. A write request with a positive timeout stays current until the read
 * loop sees a valid reply or its timeout fires; every other request finishes right after its
 * write. The read loop starts on each successful connect, polls the device and hands each chunk to
 * a parse thread, which feeds the data listener and may complete the current request. Dispatch,
 * enqueue, removal and reply handling change currentRequest and the deque under this object's
 * lock; a disconnect empties both and drops pending write-thread work.
 */
package mate.steel.com.t620.queue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Deque;
import java.util.LinkedList;

import mate.steel.com.t620.presenter.Callback;

public class RequestQueue extends BaseConnection implements TimeoutListener {

    /**
     * Pending requests in FIFO order; the one being processed is taken out into currentRequest.
     */
    private final Deque<Request> requestQueue = new LinkedList<>();
    /**
     * Null or finished means idle, and every dispatch path checks this before starting another
     * request.
     */
    private Request currentRequest;
    Handler mainHandler;
    /**
     * Runs every dispatchNext call and every writeAsync write, so all writes happen one after
     * another, in posting order, on one thread.
     */
    Handler writeHandler;
    private HandlerThread writeThread = new HandlerThread("Usb_WriteThread");
    private Callback connectionListener;
    private Callback userListener;

    public RequestQueue(Context context, String usbPermissionAction, Callback listener,
                        OpenResultListener openResultListener,
                        boolean autoReconnect) {
        // The base class gets no listener; the wrapper built below is installed instead, so the
        // queue reacts to connection events before passing them on to the caller.
        super(context, usbPermissionAction, null, openResultListener, autoReconnect);
        mainHandler = new Handler(Looper.getMainLooper());
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());
        parseThread = new HandlerThread("parseThread");
        parseThread.start();
        parseHandler = new Handler(parseThread.getLooper());

        this.connectionListener = new Callback() {
            @Override
            public void onConnectSuccess() {
                // A reader is started on every connect, and startReadThread interrupts any earlier
                // reader first.
                startReadThread();
                if (userListener != null) {
                    userListener.onConnectSuccess();
                }
            }

            @Override
            public void onConnectFail() {
                if (userListener != null) {
                    userListener.onConnectFail();
                }
                clearPendingWrites();
            }

            @Override
            public void onDisconnect() {
                // The deque is emptied before the cancel below, so removeRequest finds nothing
                // left to dispatch.
                requestQueue.clear();
                stopReadThread();
                if (currentRequest != null && !currentRequest.isFinished()) {
                    // onCanceled must run before cancel: TimeoutRequest reports failure only while
                    // the request is unfinished, and cancel marks it finished.
                    currentRequest.onCanceled();
                    currentRequest.cancel();
                }
                if (userListener != null) {
                    userListener.onDisconnect();
                }
                // Drops posted dispatches and writeAsync writes that have not run yet.
                clearPendingWrites();
            }

            @Override
            public void onStartConnect() {
                if (userListener != null) {
                    userListener.onStartConnect();
                }
            }
        };
        this.userListener = listener;
        this.setConnectionListener(connectionListener);

    }


    private void stopReadThread() {
        try {
            if (readThread != null) {
                // Interrupting only sets the flag; the loop ends at its next check or when its
                // sleep throws.
                readThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void clearPendingWrites() {
        if (writeHandler != null) {
            writeHandler.removeCallbacksAndMessages(null);
        }
    }

    private void dispatchNext(String from) {
        synchronized (this) {
            try {
                // Another request is still waiting for its reply or timeout, so nothing new is
                // started.
                if (currentRequest != null && !currentRequest.isFinished()) return;
                Logger.info(">>>>>>>>>>do next request form " + from);
                currentRequest = requestQueue.poll();
                if (currentRequest != null) {
                    // For a TimeoutRequest this also arms its timeout, so the time counts from
                    // dispatch, not from submit.
                    currentRequest.start();
                    boolean finishNow = true;
                    boolean result = false;
                    if (currentRequest instanceof WriteRequest) {
                        WriteRequest writeRequest = (WriteRequest) currentRequest;
                        // While disconnected the write is skipped and the callback gets false.
                        if (isConnected(null)) {
                            result = writeThrottled(writeRequest.data);
                        }
                        //回调
                        postResult(writeRequest.resultCallback, result);
                        // A positive timeout keeps the request current until the read loop accepts
                        // a reply or the timeout finishes it.
                        if (writeRequest.timeoutMs > 0) {
                            finishNow = false;
                        }
                    } else if (currentRequest instanceof ReadRequest) {
                        ReadRequest readRequest = (ReadRequest) currentRequest;
                        if (isConnected(null)) {
                            result = writeThrottled(readRequest.data);
                        }
                        postResult(readRequest.callback, result);
                    }
                    if (finishNow) {
                        currentRequest.finish();
                        // The recursion drains back-to-back requests that finish at once, and the
                        // lock is reentrant. Example: with ReadRequest A and then WriteRequest B
                        // with timeoutMs 500 queued, A is written and finished, the nested call
                        // writes B, and B stays current.
                        dispatchNext("self");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void postResult(final ResultCallback<Boolean> callback, final boolean result) {
        // Results always arrive on the main thread; without a callback nothing is posted.
        if (callback != null && mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.accept(result);
                    }
                }
            });
        }
    }

    private Thread readThread;
    private HandlerThread parseThread;
    private Handler parseHandler;

    private Connection dataListener;


    /**
     * connect 成功后start
     */
    private void startReadThread() {
        stopReadThread();
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.info(">>>>>>>>>>>>>>开始读取数据<<<<<<<<<<<<");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The catch clears the flag; it is set again so the check below ends this reader.
                    Thread.currentThread().interrupt();
                }
                // A reader interrupted before its first read exits without calling read.
                if (Thread.currentThread().isInterrupted()) return;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        final byte[] data = read();
                        // Each pass reads once and then waits 70 ms. An interrupt during this
                        // sleep throws, and the catch below ends the loop.
                        Thread.sleep(70);
                        // Null or empty reads are dropped without waking the parse thread.
                        if (data != null && data.length >= 1) {
                            parseHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (dataListener != null) {
                                        // Every non-empty chunk reaches the data listener, whether
                                        // or not it answers a request.
                                        dataListener.onDataReceived(data);
                                    }
                                    // Only a write request waiting on a timeout can be completed
                                    // by incoming data.
                                    if (currentRequest instanceof WriteRequest) {
                                        WriteRequest writeRequest = (WriteRequest) currentRequest;
                                        if (writeRequest != null && writeRequest.timeoutMs > 0) {
                                            synchronized (RequestQueue.this) {
                                                //判断数据是否为有效指令，默认valid
                                                boolean valid = true;
                                                if (writeRequest.connection != null) {
                                                    // The request's own connection decides whether this
                                                    // chunk is its reply; without one, any data counts
                                                    // as the reply.
                                                    valid = writeRequest.connection.onDataReceived(data);
                                                }
                                                if (valid) {
                                                    // Cleared even when the timeout already finished
                                                    // this request, so the dispatcher sees the queue as
                                                    // idle.
                                                    currentRequest = null;
                                                    if (!writeRequest.isFinished()) {
                                                        writeRequest.finish();
                                                        // With an empty deque nothing is posted; the next
                                                        // enqueue sees the idle queue and posts the dispatch
                                                        // itself.
                                                        if (requestQueue.size() > 0) {
                                                            writeHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Checked again on the write thread because another
                                                                    // path may have started a request in the meantime.
                                                                    if (currentRequest == null || currentRequest.isFinished()) {
                                                                        dispatchNext("read thread");
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.info(">>>>>>>>>>>>>>结束读取数据<<<<<<<<<<<<");
            }
        });
        readThread.setName("readDataThread");
        readThread.start();
    }

    /**
     * Returns null for null data; otherwise the request is already attached to this queue and
     * ready for submit.
     */
    public ReadRequest createWriteRequest(byte[] data) {
        ReadRequest request = null;
        if (data != null) {
            request = new ReadRequest();
            request.data = data;
            request.attach(this);
        }
        return request;
    }

    public void writeAsync(final byte[] data) {
        try {
            // Skips the deque: the bytes are written on the write thread in order with dispatched
            // requests, but they never become currentRequest and no result is reported.
            if (data != null && data.length > 0) {
                writeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isConnected(null)) {
                            writeThrottled(data);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Works like createWriteRequest, but it builds a WriteRequest, whose timeoutMs lets it wait
     * for a reply.
     */
    public WriteRequest createCommandRequest(byte[] data) {
        WriteRequest request = null;
        if (data != null) {
            request = new WriteRequest();
            request.data = data;
            request.attach(this);
        }
        return request;
    }

    @Override
    public void onTimeout(TimeoutRequest request) {
        synchronized (this) {
            // only the current request is handled
            if (currentRequest == request) {
                // The timeout task runs on the write handler, so on that thread the next request
                // is dispatched directly; from any other thread the dispatch is posted.
                if (Looper.myLooper() == writeHandler.getLooper()) {
                    if (currentRequest == null || currentRequest.isFinished()) {
                        dispatchNext("time out1");
                    }
                } else {
                    if (currentRequest == null || currentRequest.isFinished()) {
                        writeHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatchNext("time out2");
                            }
                        });
                    }
                }
            }
        }
    }

    void removeRequest(Request request) {
        synchronized (this) {
            if (request != null) {
                try {
                    requestQueue.remove(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (request == currentRequest) {
                    // When the call comes from Request.cancel, the request is already marked
                    // finished, so this branch is skipped and the finished request stays in
                    // currentRequest, where it still counts as idle below.
                    if (!currentRequest.isFinished()) {
                        currentRequest.finish();
                        currentRequest = null;
                    }
                }
            }
            if ((currentRequest == null || currentRequest.isFinished())) {
                if (requestQueue.size() > 0) {
                    writeHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchNext("cancel last request");
                        }
                    });
                }
            }
        }
    }


    boolean enqueue(Request request) {
        // Requests submitted while disconnected are refused, and submit returns false.
        if (isConnected(null)) {
            // A null request or one already queued is refused, so a request cannot be submitted
            // twice.
            if (request != null && !request.queued) {
                synchronized (this) {
                    requestQueue.add(request);
                    request.queued = true;
                    Logger.debug(">>>>>>>>>>>>>>mTaskQueue size = " + requestQueue.size());
                    // While a request is active no post is needed, because its completion path
                    // dispatches the next request.
                    if (currentRequest == null || currentRequest.isFinished()) {
                        writeHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatchNext("enqueue");
                            }
                        });
                    }
                }
                return true;
            }
        } else {
            Logger.debug(">>>>>>>>>>>>>>设备未连接<<<<<<<<<<<<");
        }
        return false;
    }

    public void setDataListener(Connection listener) {
        this.dataListener = listener;
    }
}
