/*
 * Shows a wheel drawable gray for 3.5 seconds, then red for 0.5 seconds, repeating on the
 * main-thread Handler; each task shows its drawable and posts the other. start clears pending
 * posts and shows gray at once, and stop clears them. If the weakly held view is gone, a task
 * returns without posting, which ends the cycle.
 */
package mate.steel.com.t620.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import mate.steel.com.t620.R;

public class WheelIndicator implements Blinker {
    private Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<ImageView> imageRef;
    private final int grayResId;
    private final int redResId;

    private Runnable grayTask = new Runnable() {
        @Override
        public void run() {
            if (showResource(grayResId)) {
                // Clearing every callback on this instance's own Handler before posting keeps a
                // single task pending, even if start is called while the cycle runs.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(redTask, 3500);
            }
        }
    };

    private Runnable redTask = new Runnable() {
        @Override
        public void run() {
            if (showResource(redResId)) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(grayTask, 500);
            }
        }
    };

    private boolean showResource(int resourceId) {
        if (imageRef == null || imageRef.get() == null) {
            return false;
        }
        imageRef.get().setImageResource(resourceId);
        return true;
    }

    public WheelIndicator(ImageView img, int grayResId, int redResId) {
        this.imageRef = new WeakReference<>(img);
        this.grayResId = grayResId;
        this.redResId = redResId;
    }

    public WheelIndicator(ImageView img) {
        imageRef  = new WeakReference<ImageView>(img);
        grayResId = R.drawable.icon_carriage_wheel_normal_gray;
        redResId = R.drawable.icon_carriage_wheel_aram_red;
    }

    @Override
    public void start() {
        handler.removeCallbacksAndMessages(null);
        grayTask.run();
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
