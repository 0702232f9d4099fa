package mate.steel.com.t620.bean.view;

import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import mate.steel.com.t620.R;

/**
 * Views of one tyre panel (tyreRF, tyreLF, tyreRR, tyreLR): pressure and temperature values with
 * their units, and the description line.
 */
public class TyreInfoViewBean {
    public View contentView;
    public TextView tvAirValue;
    public TextView tvAirUnit;
    public TextView tvTpValue;
    public TextView tvTpUnit;
    public TextView tvOtherDes;
    /** The description the layout gives tvOtherDes, shown again while a position has no tyre. */
    public CharSequence tyreDes;

    public TyreInfoViewBean(View contentView) {
        this.contentView = contentView;
        tvAirValue = contentView.findViewById(R.id.tvAirValue);
        tvAirUnit = contentView.findViewById(R.id.tvAirUnit);
        tvTpValue = contentView.findViewById(R.id.tvTpValue);
        tvTpUnit = contentView.findViewById(R.id.tvTpUnit);
        tvOtherDes = contentView.findViewById(R.id.tvOtherDes);
        tyreDes = tvOtherDes.getText();
    }

    /**
     * Keyed by position: 1 right front, 2 left front, 3 right rear, 4 left rear.
     */
    public static HashMap<Integer, TyreInfoViewBean> getTyreInfoViewBeans(View root) {
        HashMap<Integer, TyreInfoViewBean> beans = new HashMap<>();
        beans.put(1, new TyreInfoViewBean(root.findViewById(R.id.tyreRF)));
        beans.put(2, new TyreInfoViewBean(root.findViewById(R.id.tyreLF)));
        beans.put(3, new TyreInfoViewBean(root.findViewById(R.id.tyreRR)));
        beans.put(4, new TyreInfoViewBean(root.findViewById(R.id.tyreLR)));
        return beans;
    }
}
