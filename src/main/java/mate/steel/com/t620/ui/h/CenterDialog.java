/*
 * Dialog base whose window is centred; subclasses still supply the layout, views and width.
 */
package mate.steel.com.t620.ui.h;

import android.content.Context;
import android.view.Gravity;

public abstract class CenterDialog extends BaseDialog {
     public CenterDialog(Context context) {
        super(context);
    }

    @Override
    protected int getGravity() {
        return Gravity.CENTER;
    }
}
