/*
 * Shows and edits the tyre-monitor settings: units, pressure and temperature limits, stay time,
 * app alarm sound, floating window, device sound, tyre matching, reset and version. SettingsViews
 * builds every widget once, and the other methods reach them only through the views field. Values
 * come from the bean cached in TyreService and from AppSettings, and refreshValues pushes them to
 * the widgets after each asynchronous read, after a successful limit write, on resume and on
 * reset. Limit rows open MinMaxSettingsActivity for a result that handleLimitResult sends to the
 * device. Layout rules and pixel sizes are recomputed per orientation on setup and on every
 * configuration change.
 */
package mate.steel.com.t620.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;

import mate.steel.com.t620.R;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.floating.OverlayWindow;
import mate.steel.com.t620.flags.FlagBox;
import mate.steel.com.t620.flags.ToggleFlag;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.service.MyApplication;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.CarPanelLayout;
import mate.steel.com.t620.utils.CommonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity {

    /**
     * Holds every widget this screen touches. It is created in setupWidgets and is null before
     * that, so any method using it must run afterwards.
     */
    private SettingsActivity.SettingsViews views;
    /**
     * Request code shared by all three limit screens. onActivityResult compares against this field
     * because its own parameter of the same name shadows it.
     */
    int requestCode = 1;

    /**
     * 胎机相关设置页，提供单位、阈值、匹配和提示开关。
     */

    // 加载胎机设置，供后续界面读取单位和阈值使用。
    private void loadSettingBean() {
        // The read is asynchronous. The callback caches the bean in the TyreService singleton
        // first, so the null checks on the limit rows and handleLimitResult see it, and then
        // redraws. It is called from initData, when a ToggleFlag event arrives with its flag set,
        // and after a successful reset.
        TyreService.getInstance().readSettings(new ResultCallback<mate.steel.com.t620.bean.SettingBean>() {
            @Override
            public void accept(mate.steel.com.t620.bean.SettingBean bean) {
                TyreService.getInstance().setSettingBean(bean);
                refreshValues(bean);
            }
        });
    }

    // 处理阈值设置的返回结果，写入设备成功后更新本页展示值。
    private void handleLimitResult(Intent data) {
        // The limit screen returns three ints in the order upper pressure, lower pressure, upper
        // temperature. A missing extra or any other length sends nothing to the device.
        int[] limits = data.getIntArrayExtra("setLimit");

        if (limits != null && limits.length == 3) {
            // The device write comes first, and the cached bean changes only when the callback
            // reports true, so a write reported as failed leaves the shown limits as they were.
            // For example, a result of {300, 180, 75} goes to configureTpms as those three
            // arguments and, on true, into the max air, min air and tp fields.
            TyreService.getInstance().configureTpms(
                    limits[0],
                    limits[1],
                    limits[2],
                    new ResultCallback<Boolean>() {
                        @Override
                        public void accept(Boolean result) {
                            if (result) {
                                mate.steel.com.t620.bean.SettingBean settingBean = TyreService.getInstance().getSettingBean();
                                settingBean.setMaxAirValue(
                                        limits[0]);
                                settingBean.setMinAirValue(
                                        limits[1]);
                                settingBean.setTpValue(
                                        limits[2]);

                                // Redraws from the updated cached bean so the new limits appear
                                // with their unit suffix.
                                refreshValues(settingBean);
                            }
                        }
                    }
            );
        }
    }

    private void setAppSoundEnabled(boolean enabled) {
        // Persists the flag and then redraws the icon. Only switching off releases the alarm
        // player through AppUpdateHelper.
        AppSettings.setSoundEnabled(enabled);
        updateSoundSwitchIcon(enabled);

        if (!enabled) {
            AppUpdateHelper.releaseAlarmPlayer();
        }
    }

    private void setFloatingWindowEnabled(boolean enabled) {
        // Only stores the flag and redraws the icon. Showing or hiding the floating windows is
        // done by the click handler that calls this.
        AppSettings.setFloatingEnabled(enabled);
        updateFloatingSwitchIcon(enabled);
    }

    // 其他设置区放在胎机设置区右侧并顶部对齐。
    private void applyLandscapeLayout() {
        // The tire rows sit below their title in both orientations, so that rule is set before
        // anything else.
        adjustTireSettingsLayout();

        RelativeLayout.LayoutParams containerParams =
                (RelativeLayout.LayoutParams) views.settingsContainer.getLayoutParams();

        // removeRule exists only from API 17, so the BELOW rule left by a portrait layout is
        // cleared only on those versions, before the side-by-side rules are added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            containerParams.removeRule(RelativeLayout.BELOW);
        }

        containerParams.addRule(RelativeLayout.RIGHT_OF, R.id.llTireSettings);
        containerParams.addRule(RelativeLayout.ALIGN_TOP, R.id.llTireSettings);
        views.settingsContainer.setLayoutParams(containerParams);

        // Landscape sizes scale from a 1024 x 600 reference. Widths use screenWidth/1024, heights
        // and text use screenHeight/600, and each result is truncated to int. On a 1280 x 720
        // screen the title's left margin is 29 * 1280 / 1024 = 36.25, so 36 px, and its vertical
        // margins are 6 * 720 / 600 = 7.2, so 7 px.
        int screenWidth = CommonUtils.getScreenWidth();
        int screenHeight = CommonUtils.getScreenHeight();

        CommonUtils.setMargins(views.tireSettingsTitle,
                (int) (29.0F * (float) screenWidth / 1024.0F),
                (int) (6.0F * (float) screenHeight / 600.0F),
                0,
                (int) (6.0F * (float) screenHeight / 600.0F));

        CommonUtils.setTextSizePx(
                (TextView) views.tireSettingsTitle,
                (int) (30.0F * (float) screenHeight / 600.0F));

        CommonUtils.setMargins(views.tireSettingsContainer,
                0,
                0,
                (int) (30.0F * (float) screenWidth / 1024.0F),
                0);

        // The row, name, value, icon and divider arrays each hold six entries, one per inflated
        // row, so each loop touches all six rows.
        for (View itemView : views.tireItemLayouts) {
            itemView.setPadding(
                    (int) (30.0F * (float) screenWidth / 1024.0F),
                    0,
                    (int) (16.0F * (float) screenWidth / 1024.0F),
                    0);

            // Row height is 63 on the 600 scale. On a 720 px tall screen that is 75.6, so 75 px.
            CommonUtils.setViewHeight(itemView, (int) (63.0F * (float) screenHeight / 600.0F));
        }

        for (TextView nameView : views.tireItemNames) {
            nameView.setLines(1);
            CommonUtils.setViewWidth(nameView, (int) (230.0F * (float) screenWidth / 1024.0F));
            CommonUtils.setTextSizePx(nameView, (int) (28.0F * (float) screenHeight / 600.0F));
        }

        for (TextView valueView : views.tireItemValues) {
            CommonUtils.setViewWidth(valueView, (int) (85.0F * (float) screenWidth / 1024.0F));
            CommonUtils.setTextSizePx(valueView, (int) (23.0F * (float) screenHeight / 600.0F));
            valueView.setGravity(Gravity.RIGHT);
        }

        for (ImageView iconView : views.tireItemIcons) {
            int iconSize = (int) (40.0F * (float) screenHeight / 600.0F);

            CommonUtils.setViewHeight(iconView, iconSize);
            CommonUtils.setViewWidth(iconView, iconSize);
        }

        for (View dividerView : views.tireItemDividers) {
            CommonUtils.setViewHeight(dividerView, (int) (1.0F * (float) screenHeight / 600.0F));
        }

        // The switch and action rows share one fixed width of 400 on the 1024 scale, plus a height
        // of 56 and a bottom gap of 10 on the 600 scale. These do not depend on the tire section's
        // measured width.
        int itemWidth = (int) (400.0F * (float) screenWidth / 1024.0F);
        int primaryTextSize = (int) (28.0F * (float) screenHeight / 600.0F);
        int itemSpacing = (int) (10.0F * (float) screenHeight / 600.0F);
        int itemHeight = (int) (56.0F * (float) screenHeight / 600.0F);

        CommonUtils.setViewWidth(views.soundSwitchLayout, itemWidth);
        CommonUtils.setViewHeight(views.soundSwitchLayout, itemHeight);
        CommonUtils.setTextSizePx(views.soundSwitchText, primaryTextSize);
        CommonUtils.setMargins(views.soundSwitchLayout, 0, 0, 0, itemSpacing);
        // Horizontal padding here is in dp rather than screen-scaled, unlike the other sizes in
        // this method.
        views.soundSwitchLayout.setPadding(CommonUtils.dpToPx(12.0F), 0, CommonUtils.dpToPx(7.0F), 0);

        int switchIconWidth = (int) (60.0F * (float) screenWidth / 1024.0F);

        CommonUtils.setViewWidth(views.soundSwitchIcon, switchIconWidth);
        CommonUtils.setViewHeight(views.soundSwitchIcon,
                (int) (30.0F * (float) screenHeight / 600.0F));

        CommonUtils.setViewWidth(views.floatingSwitchLayout, itemWidth);
        CommonUtils.setViewHeight(views.floatingSwitchLayout, itemHeight);
        CommonUtils.setTextSizePx(views.floatingSwitchText, primaryTextSize);
        CommonUtils.setMargins(views.floatingSwitchLayout, 0, 0, 0, itemSpacing);
        views.floatingSwitchLayout.setPadding(CommonUtils.dpToPx(12.0F), 0, CommonUtils.dpToPx(7.0F), 0);

        CommonUtils.setViewWidth(views.floatingSwitchIcon, switchIconWidth);
        CommonUtils.setViewHeight(views.floatingSwitchIcon,
                (int) (30.0F * (float) screenHeight / 600.0F));

        CommonUtils.setViewWidth(views.deviceSoundItem, itemWidth);
        CommonUtils.setViewHeight(views.deviceSoundItem, itemHeight);
        CommonUtils.setTextSizePx((TextView) views.deviceSoundItem, primaryTextSize);
        CommonUtils.setMargins(views.deviceSoundItem, 0, 0, 0, itemSpacing);

        CommonUtils.setViewWidth(views.tireMatchItem, itemWidth);
        CommonUtils.setViewHeight(views.tireMatchItem, itemHeight);
        CommonUtils.setTextSizePx((TextView) views.tireMatchItem, primaryTextSize);
        CommonUtils.setMargins(views.tireMatchItem, 0, 0, 0, itemSpacing);

        CommonUtils.setViewWidth(views.resetItem, itemWidth);
        CommonUtils.setViewHeight(views.resetItem, itemHeight);
        CommonUtils.setTextSizePx((TextView) views.resetItem, primaryTextSize);
        CommonUtils.setMargins(views.resetItem, 0, 0, 0, itemSpacing);

        CommonUtils.setViewWidth(views.versionItem, itemWidth);
        CommonUtils.setViewHeight(views.versionItem, itemHeight);
        CommonUtils.setTextSizePx((TextView) views.versionItem, primaryTextSize);
        // The version row is last in the column, so it gets no bottom margin.
        CommonUtils.setMargins(views.versionItem, 0, 0, 0, 0);
    }

    private void adjustTireSettingsLayout() {
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) views.tireSettingsContainer.getLayoutParams();

        // Keeps the tire rows container below the title view. Both orientation layouts call this
        // first.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.textVTireSettings);
        views.tireSettingsContainer.setLayoutParams(layoutParams);
    }

    // 其他设置区放在胎机设置区下方，宽度与胎机设置区一致。
    private void applyPortraitLayout() {
        adjustTireSettingsLayout();

        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) views.settingsContainer.getLayoutParams();

        // Clears the landscape side-by-side rules where removeRule is available (API 17 and up),
        // then stacks the other settings under the tire rows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.removeRule(RelativeLayout.RIGHT_OF);
            layoutParams.removeRule(RelativeLayout.ALIGN_TOP);
        }

        layoutParams.addRule(RelativeLayout.BELOW, R.id.llTireSettings);
        views.settingsContainer.setLayoutParams(layoutParams);

        // Portrait sizes scale from a 768 x 1024 reference. Widths use screenWidth/768, and
        // heights and text use screenHeight/1024. On an 800 x 1280 screen the side padding is 29 *
        // 800 / 768 = 30.2, so 30 px, and a row is 63 * 1280 / 1024 = 78.75, so 78 px high.
        int screenWidth = CommonUtils.getScreenWidth();
        int screenHeight = CommonUtils.getScreenHeight();
        int commonPaddingWidth = (int) (29.0F * (float) screenWidth / 768.0F);
        int edgePadding = (int) (16.0F * (float) screenWidth / 768.0F);
        int itemHeight = (int) (63.0F * (float) screenHeight / 1024.0F);
        int mainTextSize = (int) (28.0F * (float) screenHeight / 1024.0F);
        int valueTextSize = (int) (23.0F * (float) screenHeight / 1024.0F);

        for (View itemView : views.tireItemLayouts) {
            itemView.setPadding(commonPaddingWidth, 0, edgePadding, 0);
            CommonUtils.setViewHeight(itemView, itemHeight);
        }

        for (TextView nameView : views.tireItemNames) {
            nameView.setLines(1);
            // Names get 320 and values 217 on the 768 scale, against 230 and 85 on the 1024 scale
            // in landscape.
            CommonUtils.setViewWidth(nameView, (int) (320.0F * (float) screenWidth / 768.0F));
            CommonUtils.setTextSizePx(nameView, mainTextSize);
        }

        for (TextView valueView : views.tireItemValues) {
            CommonUtils.setViewWidth(valueView, (int) (217.0F * (float) screenWidth / 768.0F));
            CommonUtils.setTextSizePx(valueView, valueTextSize);
            valueView.setGravity(Gravity.RIGHT);
        }

        for (ImageView iconView : views.tireItemIcons) {
            int iconSize = (int) (40.0F * (float) screenHeight / 1024.0F);

            CommonUtils.setViewHeight(iconView, iconSize);
            CommonUtils.setViewWidth(iconView, iconSize);
        }

        for (View dividerView : views.tireItemDividers) {
            CommonUtils.setViewHeight(dividerView, (int) (1.0F * (float) screenHeight / 1024.0F));
        }

        // The container's width is known only after layout, so the lower rows are sized in a
        // one-shot pre-draw listener. It removes itself first so it runs once, copies the measured
        // width to all six lower rows, and returns false to cancel this draw pass so the next pass
        // uses the new widths.
        views.tireSettingsContainer.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        views.tireSettingsContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                        int containerWidth = views.tireSettingsContainer.getWidth();

                        CommonUtils.setViewWidth(views.soundSwitchLayout, containerWidth);
                        CommonUtils.setViewWidth(views.floatingSwitchLayout, containerWidth);
                        CommonUtils.setViewWidth(views.deviceSoundItem, containerWidth);
                        CommonUtils.setViewWidth(views.tireMatchItem, containerWidth);
                        CommonUtils.setViewWidth(views.resetItem, containerWidth);
                        CommonUtils.setViewWidth(views.versionItem, containerWidth);

                        return false;
                    }
                });

        // Lower rows are 66 high on the 1024 scale. Their side padding reuses the 29-on-768 value,
        // and the gap between them reuses the 12-on-1024 vertical padding.
        int sectionItemHeight = (int) (66.0F * (float) screenHeight / 1024.0F);
        int sectionTextSize = (int) (28.0F * (float) screenHeight / 1024.0F);
        int verticalPadding = (int) (12.0F * (float) screenHeight / 1024.0F);
        int sidePadding = commonPaddingWidth;
        int switchWidth = (int) (60.0F * (float) screenWidth / 768.0F);
        int bottomSpacing = verticalPadding;

        CommonUtils.setMargins(views.tireSettingsTitle, sidePadding, verticalPadding, 0, verticalPadding);

        CommonUtils.setTextSizePx(
                (TextView) views.tireSettingsTitle,
                (int) (30.0F * (float) screenHeight / 1024.0F));

        CommonUtils.setMargins(views.tireSettingsContainer,
                0,
                0,
                0,
                (int) (36.0F * (float) screenHeight / 1024.0F));

        CommonUtils.setViewHeight(views.soundSwitchLayout, sectionItemHeight);
        CommonUtils.setTextSizePx(views.soundSwitchText, sectionTextSize);
        CommonUtils.setMargins(views.soundSwitchLayout, 0, 0, 0, bottomSpacing);
        views.soundSwitchLayout.setPadding(sidePadding, 0, sidePadding, 0);

        CommonUtils.setViewWidth(views.soundSwitchIcon, switchWidth);
        CommonUtils.setViewHeight(views.soundSwitchIcon,
                (int) (30.0F * (float) screenHeight / 1024.0F));

        CommonUtils.setViewHeight(views.floatingSwitchLayout, sectionItemHeight);
        CommonUtils.setTextSizePx(views.floatingSwitchText, sectionTextSize);
        CommonUtils.setMargins(views.floatingSwitchLayout, 0, 0, 0, bottomSpacing);
        views.floatingSwitchLayout.setPadding(sidePadding, 0, sidePadding, 0);

        CommonUtils.setViewWidth(views.floatingSwitchIcon, switchWidth);
        CommonUtils.setViewHeight(views.floatingSwitchIcon,
                (int) (30.0F * (float) screenHeight / 1024.0F));

        CommonUtils.setViewHeight(views.deviceSoundItem, sectionItemHeight);
        CommonUtils.setTextSizePx((TextView) views.deviceSoundItem, sectionTextSize);
        CommonUtils.setMargins(views.deviceSoundItem, 0, 0, 0, bottomSpacing);

        CommonUtils.setViewHeight(views.tireMatchItem, sectionItemHeight);
        CommonUtils.setTextSizePx((TextView) views.tireMatchItem, sectionTextSize);
        CommonUtils.setMargins(views.tireMatchItem, 0, 0, 0, bottomSpacing);

        CommonUtils.setViewHeight(views.resetItem, sectionItemHeight);
        CommonUtils.setTextSizePx((TextView) views.resetItem, sectionTextSize);
        CommonUtils.setMargins(views.resetItem, 0, 0, 0, bottomSpacing);

        CommonUtils.setViewHeight(views.versionItem, sectionItemHeight);
        CommonUtils.setTextSizePx((TextView) views.versionItem, sectionTextSize);
        // The last row gets a 24-unit bottom margin instead of the 12 used between rows.
        CommonUtils.setMargins(views.versionItem, 0, 0, 0, (int) (24.0F * (float) screenHeight / 1024.0F));
    }

    private void applyLayoutForConfig(Configuration config) {
        // Landscape and portrait are checked independently. For a configuration that is neither,
        // no section layout is applied and only the action bar is laid out.
        if (AppUpdateHelper.isLandscape(config)) {
            applyLandscapeLayout();
        }

        if (AppUpdateHelper.isPortrait(config)) {
            applyPortraitLayout();
        }

        CarPanelLayout.layoutActionBar(findViewById(R.id.actionBar));
    }

    private void updateSoundSwitchIcon(boolean enabled) {
        // Both switches use the same open and close drawables, set as the view background.
        if (enabled) {
            views.soundSwitchIcon.setBackgroundResource(R.drawable.icon_open_black);
        } else {
            views.soundSwitchIcon.setBackgroundResource(R.drawable.icon_close_black);
        }
    }

    private void updateFloatingSwitchIcon(boolean enabled) {
        if (enabled) {
            views.floatingSwitchIcon.setBackgroundResource(R.drawable.icon_open_black);
        } else {
            views.floatingSwitchIcon.setBackgroundResource(R.drawable.icon_close_black);
        }
    }

    private void refreshValues(mate.steel.com.t620.bean.SettingBean settingBean) {
        // Unit and stay-time texts and both switch icons always refresh from TyreService and
        // AppSettings. The three limit texts change only with a non-null bean, so passing null
        // keeps whatever they showed before.
        views.pressureUnitValue.setText(TyreService.getInstance().getAirUnit());
        views.temperatureUnitValue.setText(TyreService.getInstance().getTempUnit());
        views.stayTimeValue.setText(AppSettings.getStayTime());

        updateSoundSwitchIcon(AppSettings.isSoundEnabled());
        updateFloatingSwitchIcon(AppSettings.isFloatingEnabled());

        if (settingBean != null) {
            views.pressureMaxValue.setText(settingBean.getMaxAirValueWithUnit());
            views.pressureMinValue.setText(settingBean.getMinAirValueWithUnit());
            views.temperatureMaxValue.setText(settingBean.getTpValueWithUnit());
        }
    }

    @Override
    protected void onViewClicked(View view) {

        // The checks below are separate ifs that compare the clicked view by identity against the
        // stored widgets. A click matching none of them does nothing here.
        super.onViewClicked(view);

        if (view == views.soundSwitchIcon) {
            final boolean currentState = AppSettings.isSoundEnabled();
            final boolean newState = !currentState;
            // Turning the app sound off asks for confirmation and applies only in the dialog's
            // non-null listener. Turning it on applies at once and posts FlagBox(true) on the
            // default EventBus.
            if (!newState) {
                AppUpdateHelper.showTwoButtonDialog(
                        this,
                        R.string.stringSettingsIsCloseAppSound,
                        R.string.stringSettingsNo,
                        R.string.stringSettingsYes,
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setAppSoundEnabled(newState);
                            }
                        }
                );
            } else {
                setAppSoundEnabled(newState);
                EventBus.getDefault().post(new FlagBox(true));
            }
        }

        if (view == views.floatingSwitchIcon) {
            // Disabling asks for confirmation, then also hides the button window and the window
            // from getWindow(). Enabling stores the flag right away. Without overlay permission it
            // requests the permission instead of showing the button, and the outcome is checked in
            // onActivityResult.
            if (AppSettings.isFloatingEnabled()) {
                AppUpdateHelper.showTwoButtonDialog(
                        this,
                        R.string.stringSettingsIsCloseFloatingWindow,
                        R.string.stringSettingsNo,
                        R.string.stringSettingsYes,
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setFloatingWindowEnabled(false);
                                MyApplication.instance.floatingWindowManager.mButtonWindow.hide();
                                MyApplication.instance.floatingWindowManager.getWindow().hide();
                            }
                        }
                );
            } else {
                setFloatingWindowEnabled(true);
                if (OverlayWindow.canDrawOverlays()) {
                    MyApplication.instance.floatingWindowManager.showButton();
                } else {
                    OverlayWindow.requestOverlayPermission(this);
                }
            }
        }

        if (view == views.deviceSoundItem) {
            // After confirmation, only a restart request goes to the device. Its result is ignored
            // and nothing on this screen changes.
            AppUpdateHelper.showTwoButtonDialog(
                    this,
                    R.string.stringSettingsIsCloseDeviceSound,
                    R.string.stringSettingsNo,
                    R.string.stringSettingsYes,
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TyreService.getInstance().requestRestart(new ResultCallback<Boolean>() {
                                @Override
                                public void accept(Boolean result) {

                                }
                            });
                        }
                    }
            );
        }

        if (view == views.pressureUnitItem) {
            startActivity(new Intent(this, UnitSettingsActivity.class));
        }

        if (view == views.resetItem) {
            AppUpdateHelper.showTwoButtonDialog(
                    this,
                    R.string.stringSettingsIsReset,
                    R.string.stringSettingsNo,
                    R.string.stringSettingsYes,
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The reset runs asynchronously. refreshValues(null) below runs at
                            // once, before the result arrives; it refreshes units, stay time and
                            // icons but keeps the old limit texts. A true result later reloads the
                            // bean and redraws the limits.
                            TyreService.getInstance().resetSystem(new ResultCallback<Boolean>() {
                                @Override
                                public void accept(Boolean result) {
                                    if (result) {
                                        loadSettingBean();
                                    }
                                }
                            });
                            refreshValues(null);
                        }
                    }
            );
        }

        if (view == views.versionItem) {
            startActivity(new Intent(this, VersionActivity.class));
        }

        if (view == views.pressureMaxItem) {
            // Limit screens need a cached bean read from the device. Without one a toast is shown
            // and the method returns; the remaining checks could not match this view anyway.
            if (TyreService.getInstance().getSettingBean() == null) {
                ToastUtils.showShort(R.string.stringSettingsDeviceNotConnect);
                return;
            }
            Intent intent = new Intent(this, MinMaxSettingsActivity.class);
            // limitSetType tells MinMaxSettingsActivity which limit to edit. All three limit
            // screens share requestCode, and handleLimitResult reads the same three values
            // whichever one returns.
            intent.putExtra("limitSetType", "pressureUpperLimit");
            startActivityForResult(intent, requestCode);
        }

        if (view == views.pressureMinItem) {
            if (TyreService.getInstance().getSettingBean() == null) {
                ToastUtils.showShort(R.string.stringSettingsDeviceNotConnect);
                return;
            }
            Intent intent = new Intent(this, MinMaxSettingsActivity.class);
            intent.putExtra("limitSetType", "pressureLowerLimit");
            startActivityForResult(intent, requestCode);
        }

        if (view == views.temperatureMaxItem) {
            if (TyreService.getInstance().getSettingBean() == null) {
                ToastUtils.showShort(R.string.stringSettingsDeviceNotConnect);
                return;
            }
            Intent intent = new Intent(this, MinMaxSettingsActivity.class);
            intent.putExtra("limitSetType", "temperatureUpperLimit");
            startActivityForResult(intent, requestCode);
        }

        if (view == views.stayTimeItem) {
            startActivity(new Intent(this, StayTimeSettingsActivity.class));
        }


        if (view == views.tireMatchItem) {
            startActivity(new Intent(this, PairSelectActivity.class));
        }
    }

    @Override
    protected int getLayoutId() { return R.layout.activity_settings;
    }

    @Override
    protected void initData() {

        // Starts the device read, and draws the switch icons from AppSettings right away so the
        // switches show before the asynchronous read returns.
        setTitleRes(R.string.title_setting);
        loadSettingBean();
        updateSoundSwitchIcon(AppSettings.isSoundEnabled());
        updateFloatingSwitchIcon(AppSettings.isFloatingEnabled());
    }

    @Override
    protected boolean hasCustomContent(Bundle savedInstanceState) {
        // Registers for EventBus before the base setup continues. The isRegistered guard matters
        // because the default EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        return super.hasCustomContent(savedInstanceState);
    }

    @Override
    protected void setupWidgets() {
        AppUpdateHelper.setBlackBackground(this);
        // views must exist before the layout pass, which resizes these widgets and adds rules to
        // their layout params.
        views = new SettingsViews();
        applyLayoutForConfig(AppUpdateHelper.getActivityConfiguration(this));
    }

    /**
     * Created on the thread that builds the activity, so the delayed overlay check in
     * onActivityResult runs on the main thread.
     */
    private final Handler handler = new Handler();

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    public void listenterConnect(ToggleFlag event) {
        // Reloads the settings when a ToggleFlag event with a true flag arrives on the main
        // thread. A null event or a false flag is ignored.
        if (event != null && event.getFlag()) {
            loadSettingBean();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this screen's request code carries limits.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            handleLimitResult(data);
        }

        // 悬浮窗权限申请返回后稍作延迟再检查，获准则显示悬浮窗。
        this.handler.postDelayed(new Runnable() {
            public void run() {
                // This runs for every returned result, not only the limit code.
                // handleOverlayResult receives the original codes and data and decides whether the
                // button is shown, 500 ms after the result arrives.
                if (OverlayWindow.handleOverlayResult(requestCode, resultCode, data)) {
                    MyApplication.instance.floatingWindowManager.showButton();
                }

            }
        }, 500L);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the orientation layout, which swaps the RelativeLayout rules and recomputes
        // every scaled size for the new screen dimensions.
        applyLayoutForConfig(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in hasCustomContent, so the destroyed activity receives no
        // more events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the cached bean when the screen returns, so values changed while another
        // screen was on top show without a new device read.
        refreshValues(TyreService.getInstance().getSettingBean());
    }

    /**
     * Looks up or builds every widget of the screen once. Order matters here, because the six tire
     * rows are inflated and added into the container before their parts are indexed.
     */
    class SettingsViews {

        View[] tireItems;
        View tireSettingsTitle;
        LinearLayout tireSettingsContainer;

        View[] tireItemLayouts;
        TextView[] tireItemNames;
        TextView[] tireItemValues;
        ImageView[] tireItemIcons;
        View[] tireItemDividers;

        View pressureUnitItem;
        View pressureMaxItem;
        View pressureMinItem;
        View temperatureMaxItem;
        View stayTimeItem;

        TextView pressureUnitValue;
        TextView pressureMaxValue;
        TextView pressureMinValue;
        TextView temperatureUnitValue;
        TextView temperatureMaxValue;
        TextView stayTimeValue;

        View settingsContainer;
        View soundSwitchLayout;
        TextView soundSwitchText;
        ImageView soundSwitchIcon;
        View floatingSwitchLayout;
        TextView floatingSwitchText;
        ImageView floatingSwitchIcon;
        View deviceSoundItem;
        View tireMatchItem;
        View resetItem;
        View versionItem;

        public SettingsViews() {
            this.tireSettingsTitle = findViewById(R.id.textVTireSettings);
            this.tireSettingsContainer = findViewById(R.id.llTireSettings);

            // Row order is fixed by this array: 0 pressure unit, 1 pressure upper, 2 pressure
            // lower, 3 temperature unit, 4 temperature upper, 5 stay time. The named fields below
            // pick rows by these indexes.
            String[] titles = {
                    getString(R.string.stringSettingsPressureUnit),
                    getString(R.string.stringSettingsPressureMax),
                    getString(R.string.stringSettingsPressureMin),
                    getString(R.string.stringSettingsTemperatureUnit),
                    getString(R.string.stringSettingsTemperatureMax),
                    getString(R.string.stringSettingsStayTime)};
            this.tireItems = new View[6];
            this.tireItemLayouts = new View[6];
            this.tireItemNames = new TextView[6];
            this.tireItemValues = new TextView[6];
            this.tireItemIcons = new ImageView[6];
            this.tireItemDividers = new View[6];

            for(int i = 0; i < 6; ++i) {
                // Each row is inflated without a parent and then added, so the container supplies
                // its layout params. The activity is each row's click listener.
                View itemView = View.inflate(tireSettingsContainer.getContext(), R.layout.layout_include_tire_settings_item, null);
                this.tireItems[i] = itemView;
                this.tireSettingsContainer.addView(itemView);
                itemView.setOnClickListener(SettingsActivity.this);
                this.tireItemLayouts[i] = itemView.findViewById(R.id.linearLayout);
                TextView nameView = itemView.findViewById(R.id.textVName);
                this.tireItemNames[i] = nameView;
                nameView.setText(titles[i]);
                this.tireItemValues[i] = itemView.findViewById(R.id.textVValue);
                this.tireItemIcons[i] = itemView.findViewById(R.id.imageView);
                View dividerView = itemView.findViewById(R.id.idDivider);

                this.tireItemDividers[i] = dividerView;

                // Rows 0 to 4 show a divider. The last row hides its divider with GONE so it takes
                // no space.
                if (i < 5) {
                    dividerView.setVisibility(View.VISIBLE);
                } else {
                    dividerView.setVisibility(View.GONE);
                }
            }

            // The named fields alias entries of the arrays, so the layout loops and the click and
            // refresh code act on the same view objects.
            this.pressureUnitItem = this.tireItems[0];
            this.pressureMaxItem = this.tireItems[1];
            this.pressureMinItem = this.tireItems[2];
            this.temperatureMaxItem = this.tireItems[4];
            this.stayTimeItem = this.tireItems[5];
            this.pressureUnitValue = this.tireItemValues[0];
            this.pressureMaxValue = this.tireItemValues[1];
            this.pressureMinValue = this.tireItemValues[2];
            this.temperatureUnitValue = this.tireItemValues[3];
            this.temperatureMaxValue = this.tireItemValues[4];
            this.stayTimeValue = this.tireItemValues[5];

            this.settingsContainer = findViewById(R.id.llSettingsContainer);
            this.soundSwitchLayout = findViewById(R.id.idIncludeAlarmSoundSwitchVehicleMachine);
            // Both switch rows come from the same included layout. Their text and icon are
            // therefore looked up inside each include, not on the whole screen, where the first
            // match would be returned for both.
            this.soundSwitchText = this.soundSwitchLayout.findViewById(R.id.textVSwitch);
            this.soundSwitchIcon = this.soundSwitchLayout.findViewById(R.id.imageVSwitch);

            this.soundSwitchText.setText(R.string.stringSettingsAppAlarmSound);


            // Only the icon is clickable, not the whole switch row, and onViewClicked compares
            // against the icon.
            this.soundSwitchIcon.setOnClickListener(SettingsActivity.this);

            this.floatingSwitchLayout = findViewById(R.id.includeFloatingWindowSwitch);
            this.floatingSwitchText = this.floatingSwitchLayout.findViewById(R.id.textVSwitch);
            this.floatingSwitchIcon = this.floatingSwitchLayout.findViewById(R.id.imageVSwitch);

            this.floatingSwitchText.setText(R.string.stringSettingsFloatingWindow);


            this.floatingSwitchIcon.setOnClickListener(SettingsActivity.this);
            this.deviceSoundItem = findViewById(R.id.textVAlarmSoundDeviceClose);
            this.tireMatchItem = findViewById(R.id.textVTireMatch);
            this.resetItem = findViewById(R.id.textVReset);
            this.versionItem = findViewById(R.id.textVVersion);


            // These four rows come from the activity layout rather than being inflated, and the
            // activity handles their clicks.
            this.deviceSoundItem.setOnClickListener(SettingsActivity.this);

            this.tireMatchItem.setOnClickListener(SettingsActivity.this);

            this.resetItem.setOnClickListener(SettingsActivity.this);

            this.versionItem.setOnClickListener(SettingsActivity.this);

        }
    }


}
