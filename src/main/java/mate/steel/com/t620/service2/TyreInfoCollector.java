/*
 * Handles replies to the collect-all request: 0xAA at byte 5 is an acknowledgement, 0xFF the end
 * marker, a 15-byte frame one tyre and an 8-byte frame the expected count. Tyres gather in the
 * shared map by position, and the completion callback gets that map on the end marker or once its
 * size equals the count. Each tyre or count frame restarts a one-second main-thread timer whose
 * RetryRunnable cancels the request and fetches the missing positions.
 */
package mate.steel.com.t620.service2;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.packet.PacketCallback;
import mate.steel.com.t620.queue.ResultCallback;

class TyreInfoCollector implements PacketCallback {
    final TyreService service;
    /**
     * Shared with RetryRunnable, whose follow-up query merges missing positions into this same
     * map, so completion reports both sources together.
     */
    final HashMap map;
    final ResultCallback completeCallback;
    final ResultCallback ackCallback;
    final ResultCallback endCallback;
    final ResultCallback progressCallback;

    private int expectedCount;
    private Handler handler;

    TyreInfoCollector(TyreService mService, HashMap collectedInfos, ResultCallback completeCallback, ResultCallback ackCallback, ResultCallback endCallback, ResultCallback progressCallback) {
        this.service = mService;
        this.map = collectedInfos;
        this.completeCallback = completeCallback;
        this.ackCallback = ackCallback;
        this.endCallback = endCallback;
        this.progressCallback = progressCallback;
        this.expectedCount = 0;
        this.handler = new Handler(Looper.getMainLooper());

    }

    /**
     * 重新开始超时计时，超时后补充查询缺失的轮胎
     */
    private void scheduleTimeout() {
        // Clearing every pending message first keeps at most one retry queued and pushes its
        // deadline a full second past the latest frame.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new RetryRunnable(this), 1000);
    }

    @Override
    public void onResponse(byte[] response) {
        if (response[5] == ((byte) 0xAA)) {
            service.resetAcked = true;
            if (ackCallback != null) {
                ackCallback.accept(true);
            }
            return;
        }

        if (response[5] == ((byte) 0xFF)) {//指令结束
            handler.removeCallbacksAndMessages(null);
            if (endCallback != null) {
                endCallback.accept(true);
            }
            if (completeCallback != null) {
                completeCallback.accept(map);
            }
            return;
        }

        if (response.length == 15) {//轮胎数据
            byte[] tyre = new byte[8];
            System.arraycopy(response, 6, tyre, 0, 8);
            TyreInfoBean tyreInfoBean = service.parseTyre(tyre);
            map.put(tyreInfoBean.getPosition(), tyreInfoBean);
            if (progressCallback != null) {
                progressCallback.accept(true);
            }

            scheduleTimeout();
        } else if (response.length == 8) {//一组结束的短数据
            expectedCount = response[6] & 0xFF;
            if (progressCallback != null) {
                progressCallback.accept(expectedCount > 0);
            }
            scheduleTimeout();
        }

        // Example: a count frame reporting 3 followed by a third tyre frame makes 3 == 3, so the
        // timer is dropped and the map delivered.
        if (this.map.size() == expectedCount) {
            handler.removeCallbacksAndMessages(null);
            if (completeCallback != null) {
                completeCallback.accept(map);
            }
        }
    }
}
