/*
 * Alternates an ImageView between an on and an off drawable by reposting one Runnable on the
 * main-thread Handler every second. start shows the on drawable at once, resets the toggle count
 * and schedules the first toggle; stop removes the pending post. The view is held weakly, and once
 * it is gone each step returns without reposting, which ends the cycle.
 */
package mate.steel.com.t620.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Blink image view between two image resources once a second.
 * A repeat count of -1 blinks infinitely; otherwise the final resource is shown when the blinking ends.
 */
public class ImageBlinker implements Blinker {
    private Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<ImageView> imageRef;
    private int onResId;
    private int offResId;
    private int finalResId;
    private int repeatCount;
    private int currentResId = -1;
    private int blinkCount = 0;

    /**
     * blinkCount counts toggles, not on/off pairs. With repeatCount 3, start shows on, then the
     * runs show off (1), on (2) and off (3), and the fourth run shows finalResId and stops. A
     * finalResId of 0 or -1 leaves the last frame.
     */
    private Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            if (repeatCount != -1 && blinkCount >= repeatCount) {
                if (finalResId != -1 && finalResId != 0) {
                    showResource(finalResId);
                }
                return;
            }

            // Any drawable other than on, including the final one or the initial -1, is followed
            // by on.
            if (currentResId == onResId) {
                if (!showResource(offResId)) {
                    return;
                }
            } else {
                if (!showResource(onResId)) {
                    return;
                }
            }

            if (repeatCount != -1) {
                ++blinkCount;
            }
            // Removing first keeps at most one post of this task pending.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000);
        }
    };

    private boolean showResource(int resourceId) {
        if (imageRef == null || imageRef.get() == null) {
            return false;
        }
        imageRef.get().setImageResource(resourceId);
        currentResId = resourceId;
        return true;
    }

    public ImageBlinker(ImageView img, int onResId, int offResId, int repeatCount, int finalResId) {
        imageRef  = new WeakReference<ImageView>(img);
        this.onResId = onResId;
        this.offResId = offResId;
        this.finalResId = finalResId;
        this.repeatCount = repeatCount;
    }

    public void setFinalResId(int resId) {
        this.finalResId = resId;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setBlinkResIds(int onResId, int offResId) {
        this.onResId = onResId;
        this.offResId = offResId;
    }

    @Override
    public void start() {
        showResource(onResId);
        handler.removeCallbacks(blinkTask);
        blinkCount = 0;
        handler.postDelayed(blinkTask, 1000);
    }

    @Override
    public void stop() {
        handler.removeCallbacks(blinkTask);
    }
}
