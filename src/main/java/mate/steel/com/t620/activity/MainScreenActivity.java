/*
 * Shows up to four tyre panels (indices 1 to 4) with pressure and temperature taken from
 * TyreService, turning values red and starting blink animations on alarms and writing the abnormal
 * tyres' descriptions into the title. hasCustomContent starts HandlerService, restores saved flags
 * and registers for EventBus; setupWidgets then binds the views and rebuilds any dialogs that were
 * open. onResume refreshes the panels once the layout has been measured. EventBus events about
 * units, connection, settings reset and app updates lead to refreshTyreData or the disconnect,
 * handshake-fail and update dialogs. Permission results chain from storage to location, which
 * leads to MyApplication.init, while ServiceManager binding waits on storage and phone-state
 * permissions.
 */
package mate.steel.com.t620.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.TyreInfoCollection;
import mate.steel.com.t620.bean.app_info.AppBaseInfoBean;
import mate.steel.com.t620.bean.view.CarViewBean;
import mate.steel.com.t620.bean.view.TyreInfoViewBean;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.floating.OverlayWindow;
import mate.steel.com.t620.flags.ResetEvent;
import mate.steel.com.t620.flags.SettingInfoEvent;
import mate.steel.com.t620.flags.ToggleFlag;
import mate.steel.com.t620.flags.UnitChangeEvent;
import mate.steel.com.t620.flags.UpdateEvent;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.service.HandlerService;
import mate.steel.com.t620.service.MyApplication;
import mate.steel.com.t620.service.ServiceManager;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.AnimationHelper;
import mate.steel.com.t620.ui.Blinker;
import mate.steel.com.t620.ui.CarPanelLayout;
import mate.steel.com.t620.ui.ImageBlinker;
import mate.steel.com.t620.ui.InfiniteImageBlinker;
import mate.steel.com.t620.ui.WheelIndicator;
import mate.steel.com.t620.ui.h.MessageDialog;
import mate.steel.com.t620.utils.AppInfo;
import mate.steel.com.t620.utils.AppPrefs;
import mate.steel.com.t620.utils.CommonUtils;
import mate.steel.com.t620.utils.PermissionUtils2;
import mate.steel.com.t620.utils.ScreenUtils2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainScreenActivity extends BaseActivity {


    /**
     * Holds the tyre image views keyed 1 to 4 and the warning icon; null until setupWidgets runs,
     * and refreshTyreData reads it without a null check.
     */
    private CarViewBean carBean;
    /**
     * Text views for each tyre, keyed by the same indices as carBean.tyreImageViews.
     */
    private HashMap<Integer, TyreInfoViewBean> tyreViewBeans;
    /**
     * Runs the connection check, the delayed refresh and the overlay-result check; onDestroy
     * removes everything still queued here.
     */
    private Handler handler = new Handler();
    private Intent serviceIntent;
    private Dialog disconnectDialog;
    private Dialog handshakeFailDialog;
    private MessageDialog updateDialog;
    /**
     * Static, so it is shared by every instance; onResume sets it and onPause clears it, and
     * isActivityResumed reports it.
     */
    private static boolean resumed; // 当前是否可见

    /**
     * Makes checkConnection ask the service at most once per instance; it is saved and restored
     * under the key "alredyJudge", so a recreated activity does not ask again.
     */
    private boolean alreadyJudged = false;
    private boolean settingsReset = false;//重置设置成功状态
    /**
     * Only true after a restore, because onSaveInstanceState always writes true; hasCustomContent
     * then skips the shouldExit check and resets the flag.
     */
    private boolean rotatingScreen = false;
    /**
     * Restored from the saved state so setupWidgets can show the disconnect dialog again after
     * recreation.
     */
    private boolean disconnectDialogShowing = false;
    /**
     * Restored from the saved state so setupWidgets can show the update dialog again after
     * recreation.
     */
    private boolean updateDialogShowing = false;
    /**
     * Set from UpdateEvent and kept across recreation; the update dialog's confirm button installs
     * it, and showUpdateDialog does nothing while it is null.
     */
    private File apkFile;

    /**
     * Removes any other queued copy of itself before checking, so several posts produce only one
     * check.
     */
    private Runnable checkConnectionTask = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(checkConnectionTask);
            checkConnection();
        }
    };

    /**
     * Posted 100 ms after the first pre-draw in onResume, so the panels are filled and sized again
     * once the layout has settled.
     */
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            refreshTyreData(TyreService.getInstance().getTyres(), true);
        }
    };

    /**
     * Null-safe; stops any running blink on the image and puts back the plain gray wheel.
     */
    private void resetTyreImage(ImageView tyreImage) {
        if (tyreImage == null) {
            return;
        }
        AnimationHelper.stopAnimation(tyreImage);
        tyreImage.setImageResource(R.drawable.icon_carriage_wheel_normal_gray);
    }

    /**
     * The bound 5 is exclusive, so indices 1 to 4 are reset; onDestroy calls this to stop the
     * animations left on each wheel.
     */
    private void resetAllTyreImages() {
        final int size = 5;
        for (int i = 1; i < size; i++) {
            if (carBean != null && carBean.tyreImageViews != null) {
                final ImageView tyreImage = carBean.tyreImageViews.get(i);
                resetTyreImage(tyreImage);
            }
        }
    }

    /**
     * Request code 531 sends the result to onRequestPermissionsResult, which goes on to ask for
     * location.
     */
    private void requestStoragePermissions() {
        PermissionUtils2.requestPermissions(this, new String[]{
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_WIFI_STATE",
        }, 531);
    }

    /**
     * Builds the dialog once and reuses it. Cancel stores the currently advertised version under
     * LAST_CANCEL_APP_UPDATE_VERSION, or an empty string when none is known, so showUpdateDialog
     * will not offer that version again. Confirm installs apkFile.
     */
    private void initUpdateDialog() {
        if (updateDialog == null) {
            updateDialog = new MessageDialog(this) {
                @Override
                protected void onViewsBound() {
                    setBottomVisible(true);
                    titleText.setVisibility(View.VISIBLE);
                    contentText.setText(null);
                    leftText.setText(R.string.strCancel);
                    rightText.setText(R.string.strConfirm);
                    bottomPanel.setVisibility(View.VISIBLE);
                    rightText.setVisibility(View.VISIBLE);
                    leftText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppBaseInfoBean appBaseInfoBean = AppSettings.getAppBaseInfo();
                            AppPrefs.putStringPref("LAST_CANCEL_APP_UPDATE_VERSION",
                                    appBaseInfoBean != null && appBaseInfoBean.getAppversionAndroid() != null ? appBaseInfoBean.getAppversionAndroid() : "");
                            dismiss();
                        }
                    });
                    rightText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CommonUtils.installApk(MainScreenActivity.this.getApplication(), MainScreenActivity.this.apkFile);
                        }
                    });
                }
            };
        }
    }

    /**
     * When the link is ready it asks the service for the status and shows the failure dialog only
     * on a false reply; when the link is not ready it shows the dialog at once.
     */
    private void checkHandshakeState() {
        if (TyreService.getInstance().isLinkReady()) {
            TyreService.getInstance().requestStatusDefault(new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean response) {
                    if (!response) {
                        showHandshakeFailDialog();
                    }
                }
            });
        } else {
            showHandshakeFailDialog();
        }
    }

    private void initAppService() {
        MyApplication.init();
    }

    public static boolean isActivityResumed() {
        return resumed;
    }

    /**
     * The status request is sent only the first time this runs.
     */
    private void checkConnection() {
        if (!alreadyJudged) {
            TyreService.getInstance().requestStatusDefault(new ResultCallback<Boolean>() {

                @Override
                public void accept(Boolean response) {
                    if (!response) {
                        showDisconnectDialog();
                    }
                }
            });
        }
        // Set at once rather than in the callback, so a second run before the reply arrives does
        // not send another request.
        alreadyJudged = true;
    }

    /**
     * The dialog is built once and reused: the No button finishes the activity, and the Yes button
     * runs checkHandshakeState. It cannot be cancelled by back or an outside touch.
     */
    private void showDisconnectDialog() {
        if (disconnectDialog == null) {
            disconnectDialog = AppUpdateHelper.showTwoButtonDialog(this, R.string.descri_disconnecttion,
                    R.string.stringSettingsNo, R.string.stringSettingsYes, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            checkHandshakeState();
                        }
                    });
            disconnectDialog.setCancelable(false);
            disconnectDialog.setCanceledOnTouchOutside(false);
            ((MessageDialog) disconnectDialog).tipText.setText(AppInfo.getVersionTag());
        }

        // The update dialog takes priority: while it is visible the disconnect dialog is hidden
        // instead of shown, and it is shown only when neither dialog is already up.
        if ((updateDialog != null) && (updateDialog.isShowing())) {
            disconnectDialog.dismiss();
        } else {
            if (!disconnectDialog.isShowing() && !updateDialog.isShowing()) {
                disconnectDialog.show();
            }
        }
    }

    /**
     * A new dialog is built on every call and replaces the field. Its Back action falls back to
     * the disconnect dialog only if the link is still not ready.
     */
    private void showHandshakeFailDialog() {
        handshakeFailDialog = AppUpdateHelper.showTwoButtonDialogCancelable(this, R.string.str_handshake_fail_title,
                R.string.stringSettingsNo, R.string.strBack, null, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!TyreService.getInstance().isLinkReady()) {
                            showDisconnectDialog();
                        }
                    }
                }, false);
        handshakeFailDialog.setCancelable(false);
        handshakeFailDialog.setCanceledOnTouchOutside(false);
        (((MessageDialog) handshakeFailDialog)).tipText.setText(AppInfo.getVersionTag());
    }

    /**
     * Does nothing without an apk, without the dialog or while the dialog is already up. For
     * example, with upgrade type "10", a current version "2.1" and a stored cancelled version
     * "2.1", it returns early; with type "99" the stored value is ignored.
     */
    private void showUpdateDialog() {
        if (apkFile != null && updateDialog != null && !updateDialog.isShowing()) {
            String appversion = "";
            String appversionUpgradeType = "";
            AppBaseInfoBean appBaseInfoBean = AppSettings.getAppBaseInfo();
            if (appBaseInfoBean != null) {
                appversion = appBaseInfoBean.getAppversionAndroid();
                appversionUpgradeType = appBaseInfoBean.getAppversionUpgradeType();
            }
            if (!"99".equals(appversionUpgradeType)) { // 未配置强制升级处理
                // 仅当跟上次取消更新的版本不一致才显示
                if (AppPrefs.getStringPref("LAST_CANCEL_APP_UPDATE_VERSION", "null").equals(appversion)) {
                    return;
                }
            }

            boolean isForce = "99".equals(appversionUpgradeType);// 更新类型: 99表示强制更新
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.setCancelable(false);
            updateDialog.show();
            // A forced update removes the skip and cancel buttons; confirm stays, so it can only be
            // installed. The dialog is also made non-cancelable just above.
            if (isForce) {
                updateDialog.lineView.setVisibility(View.GONE);
                updateDialog.leftText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The service is started on every creation. The first connection check runs about 1100 ms
     * later (300 ms, then 800 ms), and removeCallbacks keeps only one check queued.
     */
    private void startHandlerService() {
        serviceIntent = new Intent(this, HandlerService.class);
        startService(serviceIntent);
        // start checking connection.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                handler.removeCallbacks(checkConnectionTask);
                handler.postDelayed(checkConnectionTask, 800);
            }
        }, 300);
    }

    /**
     * Reads the "ExtraInfo" extra of the launching intent: the USB-attached action value leads to
     * onUsbAttached, and any other value leads to onResumeCheck.
     */
    private void handleUsbIntent() {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getStringExtra("ExtraInfo"))) {
            if (SystemClock.elapsedRealtime() < 2 * 60 * 1000) {
                MyApplication app = (MyApplication) getApplication();
                app.onUsbAttached();
            } else {
                MyApplication app = (MyApplication) getApplication();
                app.onUsbAttached();
            }
        } else {
            MyApplication app = (MyApplication) getApplication();
            app.onResumeCheck();
        }
    }

    /**
     * Sizes the text in pixels from the measured heights of the views, so it only gives useful
     * sizes after layout; that is why onResume calls it from a pre-draw listener. Before layout
     * the heights are 0.
     */
    private void adjustTextSizes(TyreInfoViewBean tyreView) {
        if (tyreView != null) {
            int airTextSize;
            {
                View airPanel = (View) tyreView.tvAirValue.getParent();
                airTextSize = airPanel.getHeight();
                String airValue = tyreView.tvAirValue.getText().toString();
                // The placeholder is drawn 8 px smaller than the panel height.
                if ("_ _".equals(tyreView.tvAirValue.getText())) {
                    airTextSize -= 8;
                }
                // Extra pixels for the description text: a 1200 px wide screen in portrait gives
                // 1200/300 = 4.
                float delta = ScreenUtils2.getScreenWidth() * 1 / (ScreenUtils2.isPortrait() ? 300 : 512);
                tyreView.tvOtherDes.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ((View) tyreView.tvTpValue.getParent()).getHeight() + delta);
                // Values of up to three characters always use the full panel height. Longer ones
                // shrink only when they do not fit the view's width.
                if (airValue.length() > 3) {
                    int textWidth = (int) tyreView.tvAirValue.getPaint().measureText(airValue);
                    int airValueWidth = tyreView.tvAirValue.getWidth();
                    if (textWidth >= airValueWidth) {
                        // For example, a 60 px panel holding "102.5" (5 chars) that overflows gets
                        // 60*3/5 = 36 px.
                        airTextSize = airTextSize * 3 / (airValue.length());
                        tyreView.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, airTextSize);
                    } else {
                        tyreView.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, airTextSize);
                    }
                } else {
                    tyreView.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, airTextSize);
                }
                // Each unit label is sized to its own view height.
                int height = tyreView.tvAirUnit.getHeight();
                tyreView.tvAirUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
            }
            {
                int tpTextSize;
                View tempPanel = (View) tyreView.tvTpValue.getParent();
                tpTextSize = tempPanel.getHeight();
                if ("_ _".equals(tyreView.tvTpValue.getText())) {
                    tpTextSize -= 8;
                }
                tyreView.tvTpValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tpTextSize);
                int height = tyreView.tvTpUnit.getHeight();
                tyreView.tvTpUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
            }
        }
    }

    /**
     * Resets the image, colours and visibility first, so nothing from the previous state remains.
     * It then chooses what to show from the tyre's flags, starts the matching animation and
     * finally resizes the text. tyreImage and tyreView must not be null.
     */
    private void updateTyreView(TyreInfoBean tyreInfo, TyreInfoViewBean tyreView, ImageView tyreImage, boolean showPercent) {

        // 1. Set tyre image.
        resetTyreImage(tyreImage); // stop animation
        tyreImage.setImageResource(R.drawable.icon_carriage_wheel_normal_gray);
        // 2. Set tyre view.
        tyreView.tvOtherDes.setText(null);
        tyreView.tvAirValue.setTextColor(ContextCompat.getColor(this, R.color.color_ffffff));
        tyreView.tvTpValue.setTextColor(ContextCompat.getColor(this, R.color.color_c9c9c9));

        tyreView.tvAirUnit.setVisibility(View.VISIBLE);
        tyreView.tvAirValue.setVisibility(View.VISIBLE);

        tyreView.tvTpUnit.setVisibility(View.VISIBLE);
        tyreView.tvTpValue.setVisibility(View.VISIBLE);

        tyreView.tvAirUnit.setText(TyreService.getInstance().getAirUnit());
        tyreView.tvTpUnit.setText(TyreService.getInstance().getTempUnit());
        // With no data, or with the clear mask set, showPercent decides between "_ _" placeholders
        // and hiding the values; every shown caller passes true.
        if (tyreInfo == null || tyreInfo.isClearMask()) {
            if (showPercent) {
                tyreView.tvAirValue.setText("_ _");
                tyreView.tvTpValue.setText("_ _");

            } else {
                tyreView.tvAirUnit.setVisibility(View.INVISIBLE);
                tyreView.tvAirValue.setVisibility(View.INVISIBLE);

                tyreView.tvTpUnit.setVisibility(View.INVISIBLE);
                tyreView.tvTpValue.setVisibility(View.INVISIBLE);
            }
        } else {
            tyreView.tvAirValue.setText(TyreService.getInstance().formatAirValue(tyreInfo));
            tyreView.tvTpValue.setText(TyreService.getInstance().formatTemperatureOf(tyreInfo));

            // Invalid Tires
            if (tyreInfo.isAbnormal() || tyreInfo.isTyreShortInvalid()) {
                // alarm
                if (tyreInfo.isFastLeak() || tyreInfo.isHightAp() || tyreInfo.isLowAp() ||
                        tyreInfo.isSlowLeak() || tyreInfo.isTyreLongInvalid() || tyreInfo.isLowPower()) {
                    tyreView.tvAirValue.setTextColor(ContextCompat.getColor(this, R.color.color_e60012));
                }
                if (tyreInfo.isTpAbnormal()) {
                    tyreView.tvTpValue.setTextColor(ContextCompat.getColor(this, R.color.color_e60012));
                }

                // The text follows this order: permanent fault first. A tyre that is both
                // long-invalid and low on power therefore shows "- -", not "LO".
                if (tyreInfo.isTyreLongInvalid()) { // 1. Permanent fault
                    {
                        tyreView.tvAirUnit.setVisibility(View.INVISIBLE);
                        tyreView.tvAirValue.setVisibility(View.VISIBLE);
                        tyreView.tvAirValue.setText("- -");
                        tyreView.tvTpUnit.setVisibility(View.INVISIBLE);
                        tyreView.tvTpValue.setVisibility(View.INVISIBLE);
                    }

                } else if (tyreInfo.isFastLeak() || tyreInfo.isHightAp() || tyreInfo.isLowAp()
                        || tyreInfo.isSlowLeak() || tyreInfo.isTpAbnormal()) {//2. abnormal Air pressure
                    //Blinking
                } else if (tyreInfo.isLowPower()) {
                    {
                        tyreView.tvAirUnit.setVisibility(View.INVISIBLE);
                        tyreView.tvAirValue.setVisibility(View.VISIBLE);
                        tyreView.tvAirValue.setText("LO");
                        tyreView.tvTpUnit.setVisibility(View.INVISIBLE);
                        tyreView.tvTpValue.setVisibility(View.INVISIBLE);
                    }
                } else if (tyreInfo.isTyreShortInvalid()) {
                    {
                        //4. Temporary fault
                        tyreImage.setImageResource(R.drawable.icon_carriage_wheel_normal_small_gray);
                    }
                }

                // The animation uses a different order from the text: pressure and temperature
                // alarms come before a permanent fault. A tyre that is long-invalid and also
                // leaking fast shows "- -" but blinks red endlessly.
                if (tyreInfo.isFastLeak() || tyreInfo.isHightAp() || tyreInfo.isLowAp() ||
                        tyreInfo.isSlowLeak() || tyreInfo.isTpAbnormal()) {
                    // An existing blinker on the image is reused and given new images. A new one
                    // is stored under the tag swtichAnimat so later refreshes find it instead of
                    // stacking another.
                    Blinker blinker = AnimationHelper.getBlinker(tyreImage);
                    if (blinker instanceof InfiniteImageBlinker) {
                        InfiniteImageBlinker imageBlinker = (InfiniteImageBlinker) blinker;
                        imageBlinker.setBlinkResIds(R.drawable.icon_carriage_wheel_aram_red,
                                R.drawable.icon_carriage_wheel_normal_gray);
                    } else {
                        blinker = new InfiniteImageBlinker(tyreImage,
                                R.drawable.icon_carriage_wheel_aram_red,
                                R.drawable.icon_carriage_wheel_normal_gray);
                        tyreImage.setTag(R.id.swtichAnimat, blinker);
                    }
                    blinker.start();

                } else if (tyreInfo.isTyreLongInvalid()) {
                    Blinker blinker = AnimationHelper.getBlinker(tyreImage);
                    if (!(blinker instanceof WheelIndicator)) {
                        blinker = new WheelIndicator(tyreImage);
                        tyreImage.setTag(R.id.swtichAnimat, blinker);
                    }
                    blinker.start();
                } else if (tyreInfo.isLowPower()) {
                    Blinker blinker = AnimationHelper.getBlinker(tyreImage);
                    // Low power blinks five times and then stays on the red wheel image.
                    final int repeatCount = 5;
                    if (blinker instanceof ImageBlinker) {
                        ImageBlinker imageBlinker = (ImageBlinker) blinker;
                        imageBlinker.setBlinkResIds(R.drawable.icon_carriage_wheel_aram_red,
                                R.drawable.icon_carriage_wheel_normal_gray);
                        imageBlinker.setFinalResId(R.drawable.icon_carriage_wheel_aram_red);
                        imageBlinker.setRepeatCount(repeatCount);
                    } else {
                        blinker = new ImageBlinker(tyreImage,
                                R.drawable.icon_carriage_wheel_aram_red,
                                R.drawable.icon_carriage_wheel_normal_gray, repeatCount,
                                R.drawable.icon_carriage_wheel_aram_red);
                        tyreImage.setTag(R.id.swtichAnimat, blinker);
                    }
                    blinker.start();
                }
            }
        }


        // 3.adjust text size.
        adjustTextSizes(tyreView);
    }

    /**
     * A null map is treated as empty, so every panel gets placeholders; ResetEvent uses this. The
     * loop stops at index 4 or at the number of image views, whichever comes first.
     */
    private synchronized void refreshTyreData(HashMap<Integer, TyreInfoBean> tyreInfos, boolean showPercent) {
        tyreInfos = tyreInfos != null ? tyreInfos : new HashMap<Integer, TyreInfoBean>();
        final HashMap<Integer, String> stateDes = new HashMap<Integer, String>();
        boolean hasAbnormal = false;
        for (int i = 1; i < 5 && i < carBean.tyreImageViews.size() + 1; i++) {
            TyreInfoBean tyreInfo = tyreInfos.get(i);
            TyreInfoViewBean tyreView = tyreViewBeans.get(i);
            ImageView tyreImage = carBean.tyreImageViews.get(i);
            updateTyreView(tyreInfo, tyreView, tyreImage, showPercent);

            if ((tyreInfo != null) && tyreInfo.isAbnormal()) {
                stateDes.put(i, tyreInfo.getStateDescri(this));
                hasAbnormal = true;
            }
        }
        if (hasAbnormal) {
            carBean.ivWarn.setVisibility(View.VISIBLE);
            titleView.setTextColor(ContextCompat.getColor(this, R.color.color_fdd000));
            // The order is 2, 1, 4, 3. Missing entries turn into "null" when joined and are then
            // replaced by a space. For example, if only tyre 1 is abnormal with description D, the
            // title is " D  ".
            String warnMsg = stateDes.get(2) + stateDes.get(1) + stateDes.get(4) + stateDes.get(3);
            // The title text is assigned only when it differs from what is already shown.
            if (!warnMsg.replaceAll("null", " ").equals(titleView.getText())) {
                titleView.setText(warnMsg.replaceAll("null", " "));
            }
        } else {
            carBean.ivWarn.setVisibility(View.GONE);
            titleView.setText(null);
        }
    }

    /**
     * Asks for coarse and fine location with the same code 531; when requestPermissions returns
     * true, MyApplication.init runs.
     */
    private void requestLocationPermission() {
        PermissionUtils2.hasPermissions(this, new String[]{
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
        });

        if (PermissionUtils2.requestPermissions(this, new String[]{
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
        }, 531)) {
            if (AppPrefs.isAppFormal()) {
                initAppService();
            } else {
                initAppService();
            }
        }
    }

    /**
     * The settings button is the only view handled here; it opens SettingsActivity.
     */
    @Override
    protected void onViewClicked(View v) {
        if (v == settingButton) {
            startActivity(new Intent(MainScreenActivity.this, SettingsActivity.class));
        }
    }

    /**
     * Overlay handling: if it is needed and already allowed, the floating button is shown at once;
     * otherwise the permission request's result returns through onActivityResult.
     */
    @Override
    protected void initData() {
        System.setProperty("GuideActivity_EXTRA_AREDY_OPEN", "1");
        requestStoragePermissions();

        if(AppSettings.isOverlayNeeded()){
            if (OverlayWindow.canDrawOverlays()) {
                MyApplication.instance.service.showButton();
            } else {
                OverlayWindow.requestOverlayPermission(this);
            }
        }
    }

    /**
     * Starts the service before anything else, on every creation including rotation. On a fresh
     * start, if shouldExit returns true it finishes and returns true without registering for
     * events.
     */
    @Override
    protected boolean hasCustomContent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        startHandlerService();
        if (savedInstanceState != null) {
            alreadyJudged = savedInstanceState.getBoolean("alredyJudge");
            rotatingScreen = savedInstanceState.getBoolean("isRotateScreen");
            disconnectDialogShowing = savedInstanceState.getBoolean("dialogShowing");
            updateDialogShowing = savedInstanceState.getBoolean("isShowUpdateDialog");
            Serializable file = savedInstanceState.getSerializable("apkFile");
            if (file instanceof File) {
                this.apkFile = (File) file;
            }
        }

        if (!rotatingScreen) {
            if (((MyApplication) getApplication()).shouldExit(this)) {
                finish();
                return true;
            }

            UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
        }
        // Cleared here so that only the first creation after a restore skips the exit check.
        rotatingScreen = false;
        // Guarded so that an instance that is already registered is not registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return super.hasCustomContent(savedInstanceState);
    }

    @Override
    protected void setupWidgets() {
        // The layout is applied before the beans are built, so the beans read the views as laid
        // out.
        CarPanelLayout.applyLayout(contentView);
        carBean = CarViewBean.getCarBean(contentView);
        tyreViewBeans = TyreInfoViewBean.getTyreInfoViewBeans(contentView);
        settingButton.setVisibility(View.VISIBLE);
        settingButton.setOnClickListener(this);

        // Has to come before the restored dialogs: showUpdateDialog does nothing while
        // updateDialog is null, and showDisconnectDialog reads its state.
        initUpdateDialog();
        if (disconnectDialogShowing) {
            showDisconnectDialog();
        }
        if (updateDialogShowing) {
            showUpdateDialog();
        }

        // Bind the service once storage and phone state permissions are granted.
        if (PermissionUtils2.hasPermissions(MainScreenActivity.this, new String[]{
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE",
        })) {
            ServiceManager.getInstance().bindTo(this);
        }
    }

    /**
     * 关闭升级对话框
     */
    public void dismissUpdateDialog() {
        if ((updateDialog != null) && (updateDialog.isShowing())) {
            updateDialog.dismiss();
        }
    }

    /**
     * A unit change reformats every panel with the new units.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterChangeUnit(UnitChangeEvent event) {
        if (event != null) {
            HashMap<Integer, TyreInfoBean> tyres = TyreService.getInstance().getTyres();
            refreshTyreData(tyres, true);
        }
    }

    /**
     * A false flag refreshes the panels and shows the disconnect dialog. A true flag closes the
     * disconnect and handshake-fail dialogs if they are showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterConnect(ToggleFlag event) {
        if (event != null) {
            boolean isConnected = event.getFlag();
            if (!isConnected) {
                HashMap<Integer, TyreInfoBean> tyres = TyreService.getInstance().getTyres();
                refreshTyreData(tyres, true);
                showDisconnectDialog();
            } else {
                if ((disconnectDialog != null) && (disconnectDialog.isShowing())) {
                    disconnectDialog.dismiss();
                }
                if ((handshakeFailDialog != null) && (handshakeFailDialog.isShowing())) {
                    handshakeFailDialog.dismiss();
                }
            }
        }
    }

    /**
     * The null map clears every panel to placeholders; onResume clears the settingsReset flag
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterReSetting(ResetEvent data) {
        if (data != null) {
            refreshTyreData(null, true);
            settingsReset = true;
        }
    }

    /**
     * The file is stored first because showUpdateDialog requires it; the version and cancel checks
     * there may still keep the dialog hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterUpdateEvent(UpdateEvent data) {
        if (data != null) {
            apkFile = data.file;
            showUpdateDialog();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay result is checked 500 ms later on handler. onDestroy clears it if the
        // activity goes away first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (OverlayWindow.handleOverlayResult(requestCode, resultCode, data)) {
                    MyApplication.instance.service.showButton();
                }
            }
        },500);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Removing every handler callback stops the refresh, connection and overlay tasks from running
     * on a destroyed activity; the wheel animations are then stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
        }
        if (handshakeFailDialog != null) {
            handshakeFailDialog.dismiss();
        }
        dismissUpdateDialog();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        handler.removeCallbacksAndMessages(null);
        resetAllTyreImages();
    }

    /**
     * Only data that is a TyreInfoCollection refreshes the panels; any other payload is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReciverSettingInfo(SettingInfoEvent event) {
        if (event != null) {
            Object data = event.getData();
            if (data != null && data instanceof TyreInfoCollection) {
                HashMap<Integer, TyreInfoBean> tyres = (HashMap<Integer, TyreInfoBean>) data;
                refreshTyreData(tyres, true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * For code 531 a verified grant leads on to the location request, which uses 531 too, so its
     * result also comes back here. Binding waits for all three storage and phone permissions.
     * onPermissionsHandled runs for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 531) {
            if (PermissionUtils2.verifyGrantResults(grantResults)) {
                requestLocationPermission();
            }

            if (PermissionUtils2.hasPermissions(MainScreenActivity.this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.READ_PHONE_STATE",
            })) {
                ServiceManager.getInstance().bindTo(this);
            }
        }
        ((MyApplication) getApplication()).onPermissionsHandled();
    }

    /**
     * The panels are refreshed only after the layout has been measured, because adjustTextSizes
     * needs the real view heights.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        handleUsbIntent();

        if (settingsReset) {
            settingsReset = false;
        }

        // The listener removes itself on first use, so each resume refreshes once here and again
        // through refreshTask 100 ms later.
        contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                // adjust text size of tyres when layout is fully displayed.
                handler.removeCallbacks(refreshTask);
                handler.postDelayed(refreshTask, 100);
                refreshTyreData(TyreService.getInstance().getTyres(), true);
                for (int i = 1; i < 5 && i < carBean.tyreImageViews.size() + 1; i++) {
                    TyreInfoViewBean tyreView = tyreViewBeans.get(i);
                    adjustTextSizes(tyreView);
                }

                // Returning false cancels this one draw pass; the next frame is drawn with the
                // resized text.
                return false;
            }
        });
    }

    /**
     * isRotateScreen is always saved as true, so the recreated instance skips the exit check. The
     * dialog flags and apkFile are saved too so setupWidgets can restore them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("alredyJudge", alreadyJudged);
        outState.putBoolean("isRotateScreen", true); // rotating.
        if (disconnectDialog != null) {
            boolean dialogShowing = disconnectDialog.isShowing();
            // The assignment also updates the field, so the saved value and the field always
            // match.
            outState.putBoolean("dialogShowing", disconnectDialogShowing = dialogShowing);
        }
        boolean updateDialogShowing = updateDialog.isShowing();
        outState.putBoolean("isShowUpdateDialog", this.updateDialogShowing = updateDialogShowing);
        outState.putSerializable("apkFile", apkFile);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected boolean isAutoFinishEnabled() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }
}
