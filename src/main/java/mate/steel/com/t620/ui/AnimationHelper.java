package mate.steel.com.t620.ui;

import android.widget.ImageView;

import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.view.CarViewBean;

/**
 * Finds, starts and stops the blinker kept in an image's swtichAnimat tag.
 */
public class AnimationHelper {

    /**
     * The blinker stored on the image, or null when there is none.
     */
    public static Blinker getBlinker(ImageView image) {
        Object tag = image.getTag(R.id.swtichAnimat);
        return tag instanceof Blinker ? (Blinker) tag : null;
    }

    /**
     * Stops the image's blinker, if any. A null image is ignored.
     */
    public static void stopAnimation(ImageView image) {
        if (image == null) {
            return;
        }
        Blinker blinker = getBlinker(image);
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Blinks the image between the two resources without end, reusing its InfiniteImageBlinker.
     */
    public static void animateTyreIcon(ImageView image, int onResId, int offResId) {
        Blinker blinker = getBlinker(image);
        if (blinker instanceof InfiniteImageBlinker) {
            ((InfiniteImageBlinker) blinker).setBlinkResIds(onResId, offResId);
        } else {
            stopAnimation(image);
            blinker = new InfiniteImageBlinker(image, onResId, offResId);
            image.setTag(R.id.swtichAnimat, blinker);
        }
        blinker.start();
    }

    /**
     * Stops and drops the blinkers of all tyre images of the car panel.
     */
    public static void releaseAnimations(CarViewBean carView) {
        for (ImageView image : carView.tyreImageViews.values()) {
            stopAnimation(image);
            image.setTag(R.id.swtichAnimat, null);
        }
    }
}
