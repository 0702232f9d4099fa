/*
 * Sizes and positions the views of a car status screen in pixels, as fractions of the screen width
 * and height, with one set of fractions when ScreenUtils2.isPortrait() is true and another
 * otherwise. applyLayout is the entry point: it looks up the action bar, the car panel, four tyre
 * views, four indicator views and two lines by id, and passes each to its own helper. Every helper
 * returns quietly on a null view, so a layout without one of these ids still lays out the rest.
 */
package mate.steel.com.t620.ui;

import android.support.percent.PercentFrameLayout;
import android.support.percent.PercentRelativeLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.ScreenUtils;

import mate.steel.com.t620.R;
import mate.steel.com.t620.utils.ScreenUtils2;

public class CarPanelLayout {
    /**
     * Replaces the panel's layout params with fresh RelativeLayout params, so any earlier rules,
     * margins or percent settings are dropped and the panel is only sized and centred. On a
     * 768-wide, 1024-high portrait screen the width is (int)(768 × 159/768) = 159 and the height
     * is (int)(1024 × 0.663333) = 679.
     */
    private static void layoutCarPanel(View carPanel) {
        if (null == carPanel) {
            return;
        }

        float heightRatio;
        if (ScreenUtils2.isPortrait()) {
            heightRatio = 0.663333f;
        } else {
            heightRatio = 398f / 1024f;
        }
        float widthRatio;
        if (ScreenUtils2.isPortrait()) {
            widthRatio = 159f / 768f;
        } else {
            widthRatio = 0.27604166f;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ScreenUtils2.getScreenWidth() * widthRatio),
                (int) (ScreenUtils2.getScreenHeight() * heightRatio));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        carPanel.setLayoutParams(params);
    }

    /**
     * The numbers passed for the tyre and indicator views follow the tyreSeq coding: RF gets 1, LF
     * 2, RR 3 and LR 4. The helpers use these numbers to choose which margins to set.
     */
    public static void applyLayout(View root) {
        if (null == root) {
            return;
        }

        layoutActionBar(root.findViewById(R.id.actionBar));

        layoutCarPanel(root.findViewById(R.id.carPanal));

        layoutTyre(root.findViewById(R.id.tyreLF), 2);
        layoutTyre(root.findViewById(R.id.tyreRF), 1);
        layoutTyre(root.findViewById(R.id.tyreLR), 4);
        layoutTyre(root.findViewById(R.id.tyreRR), 3);

        layoutSysIndicator(root.findViewById(R.id.sysLF), 2);
        layoutSysIndicator(root.findViewById(R.id.sysRF), 1);
        layoutSysIndicator(root.findViewById(R.id.sysLR), 4);
        layoutSysIndicator(root.findViewById(R.id.sysRR), 3);

        layoutLine(root.findViewById(R.id.leftLine), true);
        layoutLine(root.findViewById(R.id.rightLine), false);
    }

    /**
     * In portrait this fixes the line's width and one horizontal margin. Otherwise it fixes the
     * height and one vertical margin, and that margin is still taken from the screen width. The
     * left line gets its margin on the right or bottom side, and the other line on the left or top
     * side. The params must be MarginLayoutParams or the cast throws.
     */
    private static void layoutLine(View line, boolean leftLine) {
        if (null == line) {
            return;
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) line.getLayoutParams();

        if (ScreenUtils2.isPortrait()) {
            params.width = (int) (ScreenUtils2.getScreenWidth() * 0.2402343f);
            if (leftLine) {
                params.rightMargin = (int) (ScreenUtils2.getScreenWidth() * 0.050781f);
            } else {
                params.leftMargin = (int) (ScreenUtils2.getScreenWidth() * 0.050781f);
            }
        } else {
            params.height = (int) (152f / 1024f * ScreenUtils2.getScreenHeight());
            if (leftLine) {
                params.bottomMargin = (int) (0.0175781f * ScreenUtils2.getScreenWidth());
            } else {
                params.topMargin = (int) (0.0175781f * ScreenUtils2.getScreenWidth());
            }
        }

        line.setLayoutParams(params);
    }

    /**
     * Indicator views must sit in a PercentRelativeLayout, or the cast throws.
     */
    private static void layoutSysIndicator(View sysIndicator, int sysSeq) {
        if (null == sysIndicator) {
            return;
        }

        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) sysIndicator.getLayoutParams();

        // A negative percent tells the percent layout not to apply that percentage, so the pixel
        // height, width and vertical margins set below are not replaced when it measures.
        params.getPercentLayoutInfo().heightPercent = -1;
        params.getPercentLayoutInfo().widthPercent = -1;
        params.getPercentLayoutInfo().topMarginPercent = -1;
        params.getPercentLayoutInfo().bottomMarginPercent = -1;

        float heightRatio;
        if (ScreenUtils2.isPortrait()) {
            heightRatio = 0.2866666f;
        } else {
            heightRatio = 0.2375781f;
        }
        float widthRatio;
        if (ScreenUtils2.isPortrait()) {
            widthRatio = 0.294921f;
        } else {
            widthRatio = 0.28645834f;
        }

        params.height = (int) (heightRatio * ScreenUtils2.getScreenHeight());
        params.width = (int) (widthRatio * ScreenUtils2.getScreenWidth());

        // Indicators 1 and 2 get a bottom margin and 3 and 4 a top margin, which pushes the two
        // pairs apart by the same distance. Horizontal margins are left to the layout.
        if (ScreenUtils2.isPortrait()) {
            if (sysSeq == 1 || sysSeq == 2) {
                params.bottomMargin = (int)(0.093f * ScreenUtils2.getScreenHeight());
            } else {
                params.topMargin = (int)(0.093f * ScreenUtils2.getScreenHeight());
            }
        } else {
            if (sysSeq == 1 || sysSeq == 2) {
                params.bottomMargin = (int)(0.0647f * ScreenUtils2.getScreenHeight());
            } else {
                params.topMargin = (int)(0.0647f * ScreenUtils2.getScreenHeight());
            }
        }

        sysIndicator.setLayoutParams(params);
    }

    /**
     * Unlike the other helpers, this one reads orientation and size from the blankj ScreenUtils.
     * It clears only the height percent, for params from either a PercentRelativeLayout or a
     * PercentFrameLayout; any other MarginLayoutParams is used as is. The bar must contain ivBack
     * and imageViewSetting children, since neither lookup is null-checked.
     */
    public static void layoutActionBar(View actionBar) {
        if (null == actionBar) {
            return;
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) actionBar.getLayoutParams();
        if (params instanceof PercentRelativeLayout.LayoutParams) {
            PercentRelativeLayout.LayoutParams realParams = ((PercentRelativeLayout.LayoutParams) params);
            realParams.getPercentLayoutInfo().heightPercent = -1;
        } else if (params instanceof PercentFrameLayout.LayoutParams) {
            PercentFrameLayout.LayoutParams realParams = ((PercentFrameLayout.LayoutParams) params);
            realParams.getPercentLayoutInfo().heightPercent = -1;
        }

        float heightRatio;
        if (ScreenUtils.isLandscape())
            heightRatio = 0.0733333f;
        else {
            heightRatio = 44.0f / 1024.0f;
        }

        params.height = (int)(ScreenUtils.getScreenHeight() * heightRatio);

        actionBar.setLayoutParams(params);

        // Landscape example on a 1024-wide screen: the back icon's width and left margin are
        // (int)(1024 × 10/512) = 20, and its right margin is (int)(1024 × 30/512) = 60.
        View backIcon = actionBar.findViewById(R.id.ivBack);
        float widthRatio = 0f;
        if (ScreenUtils.isLandscape()) {
            widthRatio = 10.0f / 512.0f;
        } else {
            widthRatio = 0.02604166f;
        }

        ViewGroup.MarginLayoutParams backParams = (ViewGroup.MarginLayoutParams) backIcon.getLayoutParams();
        backParams.width = (int) (widthRatio * ScreenUtils.getScreenWidth());
        backParams.leftMargin = (int) (widthRatio * ScreenUtils.getScreenWidth());
        float marginRatio;
        if (ScreenUtils.isLandscape()) {
            marginRatio = 30.0f / 512.0f;
        } else {
            marginRatio = 60.0f / 768.0f;
        }

        backParams.rightMargin = (int) (marginRatio * ScreenUtils.getScreenWidth());

        backIcon.setLayoutParams(backParams);

        View setting = actionBar.findViewById(R.id.imageViewSetting);
        ViewGroup.MarginLayoutParams settingParams = (ViewGroup.MarginLayoutParams) setting.getLayoutParams();
        // This still uses the back icon's ratio because widthRatio is reassigned only below, so
        // the settings icon's right margin equals the back icon's left margin. Moving this line
        // after the reassignment would change it.
        settingParams.rightMargin = (int) (widthRatio * ScreenUtils.getScreenWidth());

        if (ScreenUtils.isLandscape()) {
            // Landscape on a 1024-wide screen: the settings icon's width and left margin become
            // (int)(1024 × 20/512) = 40.
            widthRatio = 20f / 512.0f;
        } else {
            widthRatio = 0.0520833f;
        }

        settingParams.width = (int)(widthRatio * ScreenUtils.getScreenWidth());

        if (ScreenUtils.isLandscape()) {
            marginRatio = 20.0f / 512.0f;
        } else {
            marginRatio = 0.0520833f;
        }
        settingParams.leftMargin = (int) (marginRatio * ScreenUtils.getScreenWidth());

        setting.setLayoutParams(settingParams);

    }

    /**
     * @param tyreSeq 1=右前轮，2=左前轮，3=右后轮, 4=左后轮
     */
    private static void layoutTyre(View tyre, int tyreSeq) {
        if (null == tyre) {
            return;
        }

        // Tyre views must sit in a PercentRelativeLayout. widthPercent is not cleared, so any
        // width percentage from the layout still applies.
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams)tyre.getLayoutParams();

        params.getPercentLayoutInfo().heightPercent = -1;
        params.getPercentLayoutInfo().topMarginPercent = -1;
        params.getPercentLayoutInfo().bottomMarginPercent = -1;

        float heightRatio;
        if (ScreenUtils2.isPortrait()) {
            heightRatio = 0.293333f;
        } else {
            heightRatio = 0.151875f;
        }
        // Landscape example on a 600-high screen: the height is (int)(0.151875 × 600) = 91 and the
        // vertical margin is (int)(0.15042968 × 600) = 90.
        params.height = (int) (heightRatio * ScreenUtils2.getScreenHeight());

        if (ScreenUtils2.isPortrait()) {
            if (tyreSeq == 1 || tyreSeq == 2) {
                params.bottomMargin = (int) (0.08333333f * ScreenUtils2.getScreenHeight());
            } else {
                params.topMargin = (int) (0.08333333f * ScreenUtils2.getScreenHeight());
            }
        } else {
            if (tyreSeq == 1 || tyreSeq == 2) {
                params.bottomMargin = (int) (0.15042968f * ScreenUtils2.getScreenHeight());
            } else {
                params.topMargin = (int) (0.15042968f * ScreenUtils2.getScreenHeight()) ;
            }
        }

        // Seq 2 and 4 take a right margin and 1 and 3 a left margin; with the vertical rule above,
        // each seq gets its own pair of margins.
        if (ScreenUtils2.isPortrait()) {
            if (tyreSeq == 2 || tyreSeq == 4) {
                params.rightMargin = (int)(51f / 768f * ScreenUtils2.getScreenWidth());
            } else {
                params.leftMargin = (int)(51f / 768f * ScreenUtils2.getScreenWidth());
            }
        } else {
            if (tyreSeq == 2 || tyreSeq == 4) {
                params.rightMargin = (int) (0.114166f * ScreenUtils2.getScreenWidth());
            } else {
                params.leftMargin = (int)(0.114166f * ScreenUtils2.getScreenWidth());
            }
        }

        tyre.setLayoutParams(params);
    }
}
