package mate.steel.com.t620.ui;

import android.widget.ImageView;

/**
 * A simple blink tool, origin(initial) image resource state is red, infinite repeat.
 */
public class InfiniteImageBlinker extends ImageBlinker {
    public InfiniteImageBlinker(ImageView img, int redResId, int grayResId) {
        // repeatCount -1 means the final id is never reached. The red image shows first.
        super(img, redResId, grayResId, -1, redResId);
    }
}
