/*
 * Pressure-unit settings screen: offers Bar and Psi through a UnitSelectGroup and preselects the
 * unit TyreService currently holds. A click stores the chosen unit and highlights it. Layout is
 * fitted to the current configuration at setup and again on every configuration change.
 */
package mate.steel.com.t620.activity;

import android.content.res.Configuration;
import android.view.View;

import mate.steel.com.t620.R;
import mate.steel.com.t620.activity.widget.UnitSelectGroup;
import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.CarPanelLayout;

public class UnitSettingsActivity extends BaseActivity {
    private UnitSelectGroup unitAdapter;

    private void applyConfiguration(Configuration config) {
        unitAdapter.adjustLayout(config);
        CarPanelLayout.layoutActionBar(findViewById(R.id.actionBar));
    }

    @Override
    protected void onViewClicked(View clickedView) {
        super.onViewClicked(clickedView);

        // The clicked view is matched by identity against the item views; the item at the same
        // index gives the unit text that is saved.
        for (int i = 0; i < unitAdapter.itemViews.length; i++) {
            if (clickedView == unitAdapter.itemViews[i]) {
                String unit = unitAdapter.items[i];
                TyreService.getInstance().setAirUnit(unit);
                unitAdapter.highlightIcon(i);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_unit_settings;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyConfiguration(newConfig);
    }

    @Override
    protected void initData() {
        setTitleRes(R.string.stringSettingsPressureUnitSettings);
    }

    @Override
    protected void setupWidgets() {
        AppUpdateHelper.setBlackBackground(this);
        String[] unitNames = {"Bar","Psi"};
        unitAdapter = new UnitSelectGroup(findViewById(R.id.linearL), unitNames, this);
        unitAdapter.setLandscapeTopMargin(0x4c);

        applyConfiguration(AppUpdateHelper.getActivityConfiguration(this));


        String unit=TyreService.getInstance().getAirUnit();
        // Preselects the stored unit by matching its text.
        unitAdapter.selectByText(unit);

    }
}
