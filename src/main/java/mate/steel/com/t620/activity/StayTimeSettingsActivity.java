/*
 * Lets the user pick a stay time from AppConstants.levelNames, shown through a UnitSelectGroup
 * built in setupWidgets. A click highlights the matching row and stores its item in AppSettings.
 * On setup, the stored value is preselected by its text. The group must exist before applyConfig,
 * which resizes it on every configuration change.
 */
package mate.steel.com.t620.activity;

import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;

import mate.steel.com.t620.R;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.t620.activity.widget.UnitSelectGroup;
import mate.steel.com.t620.ui.CarPanelLayout;
import mate.steel.com.t620.utils.AppConstants;
import mate.steel.com.t620.appupdate.AppUpdateHelper;

public class StayTimeSettingsActivity extends BaseActivity {

    private UnitSelectGroup adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_stay_time_settings;
    }

    /**
     * 停留时长设置列表，选择后保存到设置中。
     */

    @Override
    protected void initData() {
    }

    private void applyConfig(Configuration configuration) {
        adapter.adjustLayout(configuration);
        CarPanelLayout.layoutActionBar(findViewById(R.id.actionBar));
    }

    @Override
    protected void onViewClicked(View v) {
        super.onViewClicked(v);
        // Matches the clicked view by identity against the group's rows. The same index selects
        // both the icon to highlight and the item to save.
        for (int i = 0; i< adapter.itemViews.length; i++) {
            if (adapter.itemViews[i] == v) {
                adapter.highlightIcon(i);
                AppSettings.applyStayTimeSelection(adapter.items[i]);
            }
        }
    }

    @Override
    protected void setupWidgets() {
        AppUpdateHelper.setBlackBackground(this);
        setTitleText("等级设置");
        LinearLayout containerLayout = findViewById(R.id.linearL);
        adapter = new UnitSelectGroup(containerLayout, AppConstants.levelNames, this);
        // A landscape top margin of 3 on the 600 px scale. selectByText then runs with the stored
        // stay time from AppSettings.
        adapter.setLandscapeTopMargin(3);
        applyConfig(AppUpdateHelper.getActivityConfiguration(this));
        String time = AppSettings.getStayTime();
        adapter.selectByText(time);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyConfig(newConfig);
    }
}
