/*
 * Lets the user pick one tyre limit (upper pressure, lower pressure or upper temperature, chosen
 * by the "limitSetType" extra) on a wheel picker and hands the chosen limits back to the caller.
 * setupWidgets finds the views and scales them to the screen, and initData sets the title, picker
 * contents and description for that type. Each picker change copies the stored settings from
 * TyreService, with the edited entry replaced, into the three limit fields. On back,
 * returnLimitResult checks those fields and, if they pass, sets an OK result holding all three
 * limits before the activity closes.
 */
package mate.steel.com.t620.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import mate.steel.com.t620.R;
import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.bean.SettingBean;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.CarPanelLayout;
import mate.steel.com.t620.ui.NumberPickerView;
import mate.steel.com.t620.utils.AppPrefs;
import mate.steel.com.t620.utils.CommonUtils;

public class MinMaxSettingsActivity extends BaseActivity {

    private NumberPickerView numberPicker;
    private TextView descriptionView;
    private LinearLayout pickerContainer;
    /**
     * The three limits stay 0 until the picker is first moved, and returnLimitResult treats any 0
     * as nothing chosen.
     */
    private int maxAirLimit;
    private int minAirLimit;
    private int tpLimit;
    /**
     * The AppUpdateHelper key checks on this value decide which of the three limits the picker
     * edits.
     */
    private String limitSetType;

    /**
     * Sets no result unless all three limits are non-zero, so backing out without moving the
     * picker leaves the caller without result data. If the edited limit would put the upper
     * pressure below the lower one, it shows an error toast and returns without a result, and
     * onBackPressed still closes the screen. The result array is ordered max pressure, min
     * pressure, temperature.
     */
    private void returnLimitResult() {
        if (maxAirLimit != 0 && minAirLimit != 0 && tpLimit != 0) {
            if (AppUpdateHelper.isMaxPressureKey(limitSetType) && maxAirLimit < minAirLimit) {
                AppPrefs.showToast(R.string.strPressureUpperLimitError);
                return;
            } else if (AppUpdateHelper.isMinPressureKey(limitSetType) && minAirLimit > maxAirLimit) {
                AppPrefs.showToast(R.string.strPressureLowerLimitError);
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("setLimit", new int[]{maxAirLimit, minAirLimit, tpLimit});
            setResult(RESULT_OK, intent);
        }
    }

    /**
     * Scales margins, sizes and text against a 768x1024 design in portrait and a 1024x600 design
     * in landscape. For example, a portrait screen 2048 px high gives a top margin of 52*2048/1024
     * = 104 px, which is also reused as the description's bottom padding; landscape clears that
     * padding.
     */
    private void adjustLayoutForConfig(Configuration config) {
        int screenWidth = CommonUtils.getScreenWidth();
        int screenHeight = CommonUtils.getScreenHeight();
        if (AppUpdateHelper.isPortrait(config)) {
            pickerContainer.setOrientation(LinearLayout.VERTICAL);
            int topMargin = (int) (52 * screenHeight / 1024f);
            CommonUtils.setMargins(pickerContainer, 0, topMargin, 0, 0);
            CommonUtils.setMargins(numberPicker, 0, 0, 0, (int) (27 * screenHeight / 1024f));
            CommonUtils.setViewWidth(numberPicker, (int) (623 * screenWidth / 768f));
            CommonUtils.setViewHeight(numberPicker, (int) (384 * screenHeight / 1024f));
            CommonUtils.setViewWidth(descriptionView, (int) (611 * screenWidth / 768f));
            int textSize = (int) (23 * screenHeight / 1024f);
            numberPicker.setTextSizeNormal(textSize);
            numberPicker.setTextSizeSelected(textSize);
            CommonUtils.setTextSizePx(descriptionView, (int) (28 * screenHeight / 1024f));
            descriptionView.setPadding(0, 0, 0, topMargin);
        }
        if (AppUpdateHelper.isLandscape(config)) {
            pickerContainer.setOrientation(LinearLayout.HORIZONTAL);
            pickerContainer.setGravity(Gravity.CENTER_VERTICAL);
            int topMargin = (int) (38 * screenHeight / 600f);
            CommonUtils.setMargins(pickerContainer, 0, topMargin, 0, 0);
            CommonUtils.setMargins(numberPicker, 0, 0, (int) (32 * screenWidth / 1024f), 0);
            CommonUtils.setViewWidth(numberPicker, (int) (400 * screenWidth / 1024f));
            CommonUtils.setViewHeight(numberPicker, (int) (384 * screenHeight / 600f));
            CommonUtils.setViewWidth(descriptionView, (int) (395 * screenWidth / 1024f));
            int textSize = (int) (23 * screenHeight / 600f);
            numberPicker.setTextSizeNormal(textSize);
            numberPicker.setTextSizeSelected(textSize);
            CommonUtils.setTextSizePx(descriptionView, (int) (28 * screenHeight / 600f));
            descriptionView.setPadding(0, 0, 0, 0);
        }
        CarPanelLayout.layoutActionBar(findViewById(R.id.actionBar));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_min_max_settings;
    }


    /**
     * Reads numberPicker and descriptionView, which are only assigned in setupWidgets, so it
     * depends on setupWidgets having run first.
     */
    @Override
    protected void initData() {
        limitSetType = getIntent().getStringExtra("limitSetType");
        if (AppUpdateHelper.isMaxPressureKey(limitSetType)) {
            setTitleRes(R.string.stringSettingsUpperLimitSet);
        }
        if (AppUpdateHelper.isMinPressureKey(limitSetType)) {
            setTitleRes(R.string.stringSettingsLowerLimitSet);
        }
        if (AppUpdateHelper.isTemperatureKey(limitSetType))
            setTitleRes(R.string.stringSettingsTemperatureUpperLimitSet);

        AppUpdateHelper.configurePicker(numberPicker, limitSetType);

        //滚动时记录所选的上下限
        numberPicker.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                // Starting from the saved settings on every change keeps the two limits not being
                // edited at their stored values. The picker value is used as an index into the
                // value list for the current key, so that list must line up with what
                // configurePicker loaded.
                TyreService service = TyreService.getInstance();
                SettingBean settingBean = service.getSettingBean();
                int maxAirLimit =settingBean.getMaxAirValue() ;//最大压力
                int minAirLimit =settingBean.getMinAirValue() ;//最小压力
                int tpLimit = settingBean.getTpValue();//温度
                int index = numberPicker.getValue();

                if (AppUpdateHelper.isMaxPressureKey(limitSetType))
                    maxAirLimit = AppUpdateHelper.getMaxPressureValues().get(index);
                if (AppUpdateHelper.isMinPressureKey(limitSetType))
                    minAirLimit = AppUpdateHelper.getMinPressureValues().get(index);
                if (AppUpdateHelper.isTemperatureKey(limitSetType))
                    tpLimit = AppUpdateHelper.getTemperatureValues().get(index);
                // The locals shadow the fields, so these qualified assignments are what make the
                // values visible to returnLimitResult.
                MinMaxSettingsActivity.this.maxAirLimit = maxAirLimit;
                MinMaxSettingsActivity.this.minAirLimit = minAirLimit;
                MinMaxSettingsActivity.this.tpLimit = tpLimit;
            }
        });

        if (AppUpdateHelper.isTemperatureKey(limitSetType)) {
            descriptionView.setText(R.string.stringSettingsLimitDescriptionTemperature);
        }
        //压力描述相同
        if (AppUpdateHelper.isMaxPressureKey(limitSetType) || AppUpdateHelper.isMinPressureKey(limitSetType)) {
            descriptionView.setText(R.string.stringSettingsLimitDescription);
        }
    }


    @Override
    protected void setupWidgets() {
        pickerContainer = findViewById(R.id.linearL);

        AppUpdateHelper.setBlackBackground(this);
        numberPicker = findViewById(R.id.numberWheelView);
        ScrollView verticalScrollView = findViewById(R.id.scrollView);
        descriptionView = findViewById(R.id.textVDescription);
        adjustLayoutForConfig(AppUpdateHelper.getActivityConfiguration(this));
    }

    @Override
    public void onBackPressed() {
        // Must come before super.onBackPressed(), which finishes the activity, so that the result
        // is set in time to reach the caller.
        returnLimitResult();
        super.onBackPressed();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-scales the layout on rotation. This only takes effect when the activity handles
        // configuration changes itself instead of being recreated.
        adjustLayoutForConfig(newConfig);
    }

}
