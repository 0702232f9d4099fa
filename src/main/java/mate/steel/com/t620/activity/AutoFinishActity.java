/*
 * Closes screens after three minutes without touch input. A Handler created with the activity
 * holds one delayed runnable, which every touch and onResume reschedule and onStop removes. When
 * it fires, it posts an AutoFinishEvent on the default EventBus instead of finishing directly, so
 * every activity of this type still registered since onCreate gets the event on the main thread
 * and finishes, including ones in the back stack. Subclasses opt out by overriding
 * isAutoFinishEnabled, which gates registration, scheduling and the finish.
 */
package mate.steel.com.t620.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import mate.steel.com.t620.flags.AutoFinishEvent;

public class AutoFinishActity extends AppCompatActivity {
    private Handler handler = new Handler();
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAutoFinishEnabled()) {
                EventBus.getDefault().post(new AutoFinishEvent());
            }
        }
    };

    protected void cancelAutoFinish() {
        handler.removeCallbacks(finishRunnable);
    }

    protected void restartAutoFinishTimer() {
        if (isAutoFinishEnabled()) {
            // Removing first keeps a single pending runnable, so a burst of touches does not queue
            // one finish per touch.
            cancelAutoFinish();
            // Finish after three minutes without user interaction
            handler.postDelayed(finishRunnable, 180000L);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before the view hierarchy sees the event, so even touches that child views consume
        // restart the countdown.
        restartAutoFinishTimer();
        return super.dispatchTouchEvent(ev);
    }

    protected boolean isAutoFinishEnabled() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterAutoFinishEnevt(AutoFinishEvent event) {
        if (event != null && isAutoFinishEnabled()) {
            // Drops this instance's own pending runnable so it cannot post the event again after
            // finishing.
            cancelAutoFinish();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAutoFinishEnabled()) {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        restartAutoFinishTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stopped screen keeps no countdown of its own but still finishes when another screen's
        // timer posts the event.
        cancelAutoFinish();
    }
}
