/*
 * Shows a pairing menu whose three buttons open the all-at-once pairing, pairing by position and
 * tyre switching screens. setupWidgets lays out the action bar and the content panel for the
 * current orientation and wires the buttons to onViewClicked. It also sizes the three captions
 * once the first frame is about to draw.
 */
package mate.steel.com.t620.activity;

import android.content.Intent;
import android.support.percent.PercentRelativeLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;

import mate.steel.com.t620.R;
import mate.steel.com.t620.ui.CarPanelLayout;

public class PairSelectActivity extends BaseActivity {

    /**
     * Replaces the panel's percentage sizing with pixel sizes computed from the screen, using
     * different fractions for each orientation. For example, a 1024x600 landscape screen gives 624
     * x 229 px with a 76 px top margin, and a 768x1024 portrait screen gives 624 x 233 px with a
     * 103 px top margin. Nothing happens while contentView is null.
     */
    private void adjustContentPanel() {
        View contentView = this.contentView;
        if (contentView != null) {
            View contentPanel = contentView.findViewById(R.id.contentPanel);
            float heightPercent = ScreenUtils.isLandscape() ? 0.383333f : 0.22851f;
            float widthPercent = ScreenUtils.isLandscape() ? 0.609375f : 0.8125f;
            PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) contentPanel.getLayoutParams();
            // 清除百分比尺寸，改用下面的固定尺寸
            layoutParams
                    .getPercentLayoutInfo().heightPercent = -1.0f;
            layoutParams
                    .getPercentLayoutInfo().widthPercent = -1.0f;
            layoutParams
                    .getPercentLayoutInfo().topMarginPercent = -1.0f;
            layoutParams.width = (int) (ScreenUtils.getScreenWidth() * widthPercent);
            layoutParams.height = (int) (ScreenUtils.getScreenHeight() * heightPercent);
            if (ScreenUtils.isLandscape()) {
                layoutParams.topMargin = (int) (ScreenUtils.getScreenHeight() * 0.1266667);
            } else {
                layoutParams.topMargin = (int) (ScreenUtils.getScreenHeight() * 0.10156);
            }
            contentPanel.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pair_select;
    }

    @Override
    protected void onViewClicked(View v) {
        // Each button starts its screen on top of this one without finishing it, so pressing back
        // returns to this menu.
        switch (v.getId()) {
            case R.id.btnPairAll:
                startActivity(new Intent(this, PairAllActivity.class));
                break;
            case R.id.btnPairPosition:
                startActivity(new Intent(this, PairWithPositionActivity.class));
                break;
            case R.id.btnSwitch:
                startActivity(new Intent(this, SwitchTyreActivity.class));
                break;
        }
    }

    @Override
    protected void initData() {
    }

    private TextView titleView1;
    private TextView titleView2;
    private TextView titleView3;

    @Override
    protected void setupWidgets() {
        CarPanelLayout.layoutActionBar(contentView.findViewById(R.id.actionBar));

        adjustContentPanel();

        findViewById(R.id.btnPairAll).setOnClickListener(this);
        findViewById(R.id.btnPairPosition).setOnClickListener(this);
        findViewById(R.id.btnSwitch).setOnClickListener(this);

        titleView.setText(R.string.descri_pair_select_descri);

        titleView1 = findViewById(R.id.tv1);
        titleView2 = findViewById(R.id.tv2);
        titleView3 = findViewById(R.id.tv3);

        // Runs once, just before the first draw, and sets all three captions to 24/600 of the
        // shorter screen side. For example, a 1200 px side gives 48 px.
        titleView1.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                titleView1.getViewTreeObserver().removeOnPreDrawListener(this);

                int min = Math.min(Math.abs(ScreenUtils.getScreenHeight()), Math.abs(ScreenUtils.getScreenWidth()));
                int textSize = 24 * min / 600;
                titleView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                titleView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                titleView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                return false;
            }
        });
    }
}
