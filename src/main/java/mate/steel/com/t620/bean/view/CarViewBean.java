package mate.steel.com.t620.bean.view;

import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

import mate.steel.com.t620.R;

/**
 * Views of the car panel: the four tyre images keyed by position (1 right front, 2 left front,
 * 3 right rear, 4 left rear) and the warning icon.
 */
public class CarViewBean {
    public HashMap<Integer, ImageView> tyreImageViews = new HashMap<>();
    public ImageView ivWarn;

    public static CarViewBean getCarBean(View root) {
        CarViewBean bean = new CarViewBean();
        bean.tyreImageViews.put(1, root.findViewById(R.id.ivTyreRF));
        bean.tyreImageViews.put(2, root.findViewById(R.id.ivTyreLF));
        bean.tyreImageViews.put(3, root.findViewById(R.id.ivTyreRR));
        bean.tyreImageViews.put(4, root.findViewById(R.id.ivTyreLR));
        bean.ivWarn = root.findViewById(R.id.ivWarn);
        return bean;
    }
}
