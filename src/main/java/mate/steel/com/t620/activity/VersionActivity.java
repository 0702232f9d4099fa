/*
 * Shows a version-information screen as a list of five text rows (serial number, hardware version,
 * software version, app version, TID). The rows are first filled with empty values and then
 * refilled when TyreService delivers device info asynchronously. A click handler bound to the
 * title offers to switch between formal and test mode, which clears the session and saved base
 * info and ends the process. Clicking the hardware-version row opens a log-upload prompt; after
 * the storage permission step it sends log files plus a device summary through FeedbackUtils
 * behind a progress HUD whose cancel disposes the upload. The app-version row shows a new-version
 * badge, which offers to install the downloaded APK, when checkNewVersion finds a matching
 * completed download.
 */
package mate.steel.com.t620.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mate.steel.com.t620.R;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.t620.bean.DeviceInfo;
import mate.steel.com.t620.bean.app_info.AppBaseInfoBean;
import mate.steel.com.t620.common.recyclerview.RecyclerVItemDecoration;
import mate.steel.com.t620.queue.Logger;
import mate.steel.com.t620.service.MyApplication;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.CarPanelLayout;
import mate.steel.com.t620.ui.h.MessageDialog;
import mate.steel.com.t620.ui.h.PromptDialog;
import mate.steel.com.t620.utils.AppPrefs;
import mate.steel.com.t620.utils.AppInfo;
import mate.steel.com.t620.utils.CommonUtils;
import mate.steel.com.t620.utils.LogUtils2;
import mate.steel.com.t620.utils.FeedbackUtils;
import mate.steel.com.t620.utils.ClickThrottle;
import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.queue.ResultCallback;

/**
 * 版本信息
 */
public class VersionActivity extends BaseActivity {

    /**
     * Resolved in setupWidgets and resized by adjustLayout on every configuration change.
     */
    private View topBarView;

    private RecyclerView recyclerView;
    private CommonAdapter<String> adapter;
    /**
     * Backing list of the adapter; rows are later recognised by their text prefixes in convert and
     * uploadLog, so labels and row contents must stay in step.
     */
    private List<String> infoLines = new ArrayList<>();

    /**
     * Bound to the title view for the mode switch and reset in onDestroy.
     */
    private ClickThrottle versionClickHelper = new ClickThrottle();
    /**
     * Computed once in setupWidgets before the adapter is created; convert reads it on every bind,
     * and it is not refreshed while the screen is open.
     */
    private boolean hasNewVersion = false;
    /**
     * Created lazily on the first badge click and reused afterwards.
     */
    private MessageDialog downloadDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_version;
    }

    @Override
    protected void initData() {

    }

    /**
     * Drives the click on the hardware-version row that opens the log-upload prompt.
     */
    private ClickThrottle tipClickHelper = new ClickThrottle();
    private MessageDialog uploadTipDialog;
    private KProgressHUD progressHud;
    /**
     * Kept so that both the HUD cancel listener and onDestroy can stop an upload that is still
     * running.
     */
    private io.reactivex.disposables.Disposable uploadDisposable;

    @Override
    protected void setupWidgets() {
        // Must be set before the adapter is built and bound, because convert uses it to decide
        // whether the badge is visible.
        hasNewVersion = checkNewVersion();
        AppUpdateHelper.setBlackBackground(this);
        topBarView = findViewById(R.id.topBar);
        setTitleRes(R.string.stringVersionTitle);
        //设置版本切换
        versionClickHelper.bind(titleView, v -> {
            // The prompt names the target mode, the opposite of the current one, which the OK
            // action then switches to.
            final String message = AppPrefs.isAppFormal() ? "是否要切换到测试模式" + "\nAPP将关闭，请重新启动" : "是否要切换到正式模式" + "\nAPP将关闭，请重新启动";
            PromptDialog promptDialog = PromptDialog.showPrompt(VersionActivity.this, message, null);
            promptDialog.setCancelable(false);
            promptDialog.setCanceledOnTouchOutside(false);
            promptDialog.okText.setOnClickListener((view) -> {
                promptDialog.dismiss();
                // Order matters: the session is cleared and the mode flipped first, then base info
                // is replaced with an empty bean; System.exit ends the process, so the new mode
                // only applies after a restart.
                MyApplication.instance.clearSession();
                AppPrefs.toggleAppFormal();
                AppSettings.saveAppBaseInfo(new AppBaseInfoBean());
                System.exit(0);
            });
        }, 10, false);

        //列表
        recyclerView = findViewById(R.id.recyclerV);
        // Adds 0.5-thickness vertical dividers in the given colour; the left and bottom edges are
        // turned off below.
        RecyclerVItemDecoration rvItemDecoration = CommonUtils.addListDecoration(recyclerView, LinearLayout.VERTICAL, 0.5f, R.color.color_696969);
        rvItemDecoration.setDrawLeftEdge(false);
        rvItemDecoration.setDrawBottomEdge(false);
        // convert runs on every bind, including rebinds triggered by notifyDataSetChanged, so
        // sizes follow the current orientation; portrait scales against 768x1024 and landscape
        // against 1024x600.
        adapter = new CommonAdapter<String>(this, R.layout.layout_recyclerview_item, infoLines) {
            @Override
            protected void convert(ViewHolder holder, String line, int position) {
                holder.setText(R.id.textV, line);
                int screenWidth = CommonUtils.getScreenWidth();
                int screenHeight = CommonUtils.getScreenHeight();
                TextView tvMessage = holder.getView(R.id.textV);
                if (isPortrait()) {
                    // Example: on a 1536-pixel-wide portrait screen, padding = 1536 * 40 / 768 =
                    // 80 px on each side.
                    int padding = (int) (screenWidth * 40f / 768f);
                    tvMessage.setPadding(padding, 0, padding, 0);
                    CommonUtils.setTextSizePx(tvMessage, (int) (screenHeight * 24f / 1024f));
                    CommonUtils.setViewHeight(tvMessage, (int) (screenHeight * 68f / 1024f));
                } else if (isLandscape()) {
                    int padding = (int) (screenWidth * 34f / 1024f);
                    tvMessage.setPadding(padding, 0, padding, 0);
                    // Example: on a landscape screen 1200 px high, text size = 1200 * 24 / 600 =
                    // 48 px and row height = 1200 * 68 / 600 = 136 px.
                    CommonUtils.setTextSizePx(tvMessage, (int) (screenHeight * 24f / 600f));
                    CommonUtils.setViewHeight(tvMessage, (int) (screenHeight * 68f / 600f));
                }
                //上传日志
                if (line.contains(getString(R.string.str_dev_hd_ver))) {
                    tipClickHelper.bind(tvMessage, (View v) -> showUploadTip(), 5, true);
                } else {
                    // Views are recycled, so a holder that earlier showed the hardware row must
                    // lose its click listener, or another row would open the upload prompt.
                    holder.setOnClickListener(R.id.textV, null);
                }
                //新版本提示
                TextView tvNewVersionTip = holder.getView(R.id.tvNewVersionTip);
                // The cast assumes the badge's parent supplies margin layout params; the right
                // margin set below is only applied through setLayoutParams.
                ViewGroup.MarginLayoutParams newVersionTipLayoutParams = (ViewGroup.MarginLayoutParams) tvNewVersionTip.getLayoutParams();
                if (isPortrait()) {
                    newVersionTipLayoutParams.rightMargin = (int) (screenWidth * 20f / 768f);
                    CommonUtils.setTextSizePx(tvNewVersionTip, (int) (screenHeight * 18f / 1024f));
                    int tvNewVersionTipHeight = (int) (screenHeight * 25f / 1024f);
                    CommonUtils.setViewHeight(tvNewVersionTip, tvNewVersionTipHeight);
                    int tvNewVersionTipWidth = (int) (screenWidth * 70f / 768f);
                    CommonUtils.setViewWidth(tvNewVersionTip, tvNewVersionTipWidth);
                    int versionPanelHeight = (int) (screenHeight * 58f / 1024f);
                    CommonUtils.setViewHeight(holder.getView(R.id.versionPanel), versionPanelHeight);
                } else if (isLandscape()) {
                    newVersionTipLayoutParams.rightMargin = (int) (screenWidth * 17f / 1024f);
                    CommonUtils.setTextSizePx(tvNewVersionTip, (int) (screenHeight * 18f / 600f));
                    int tvNewVersionTipHeight = (int) (screenHeight * 30f / 600f);
                    CommonUtils.setViewHeight(tvNewVersionTip, tvNewVersionTipHeight);
                    int tvNewVersionTipWidth = (int) (screenWidth * 60f / 1024f);
                    CommonUtils.setViewWidth(tvNewVersionTip, tvNewVersionTipWidth);
                    int versionPanelHeight = (int) (screenHeight * 58f / 600f);
                    CommonUtils.setViewHeight(holder.getView(R.id.versionPanel), versionPanelHeight);
                }
                tvNewVersionTip.setLayoutParams(newVersionTipLayoutParams);
                //是否显示新版本提示
                if (line.contains("APP版本号")) {
                    holder.setVisible(R.id.versionPanel, hasNewVersion);
                    if (hasNewVersion) {
                        //显示新版本
                        holder.setOnClickListener(R.id.versionPanel, newVersionClickListener);
                    } else {
                        // Clearing the listener when no update exists stops a recycled panel from
                        // keeping an install action.
                        holder.setOnClickListener(R.id.versionPanel, null);
                    }
                } else {
                    holder.setVisible(R.id.versionPanel, false);
                    holder.setOnClickListener(R.id.versionPanel, null);
                }
            }
        };
        // The adapter must be assigned before adjustLayout, which calls notifyDataSetChanged on
        // it.
        recyclerView.setAdapter(adapter);

        // Shows the labels with empty values at once; the callback below replaces them once device
        // info arrives.
        updateDeviceInfo(null);
        adjustLayout();
        // The callback can arrive after the screen is gone, which is why updateDeviceInfo first
        // checks whether the activity is destroyed.
        TyreService.getInstance().readDeviceInfo(new ResultCallback<DeviceInfo>() {
            @Override
            public void accept(DeviceInfo deviceInfo) {
                updateDeviceInfo(deviceInfo);
            }
        });
    }

    /**
     * Returns true only when all five checks pass, in order: the download is flagged complete, the
     * stored version and MD5 equal the server values in base info, that version is newer than the
     * installed app, and the stored APK path exists; the first failing check short-circuits the
     * rest.
     */
    private boolean checkNewVersion() {
        //检查新版本
        AppBaseInfoBean appBaseInfoBean = AppSettings.getAppBaseInfo();
        if (AppPrefs.getBooleanPref("PER_KEY_APP_DOWN_COMPLETE", false) &&
                AppPrefs.getStringPref("PER_KEY_NEW_APP_VERSION", "null").equals(appBaseInfoBean.getAppversionAndroid()) &&
                AppPrefs.getStringPref("PER_KEY_NEW_APP_VERSION_MD5", "null").equals(appBaseInfoBean.getAndroidAppMd5()) &&
                CommonUtils.isNewerThanAppVersion(appBaseInfoBean.getAppversionAndroid()) &&
                new File(AppPrefs.getStringPref("PER_KEY_APP_DOWN_PATH", "")).exists()) {
            Logger.info("发现新版本");
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After super, adjustLayout recomputes margins for the new orientation, and its
        // notifyDataSetChanged makes convert resize every row.
        super.onConfigurationChanged(newConfig);
        adjustLayout();
    }

    private void adjustLayout() {
        int screenWidth = CommonUtils.getScreenWidth();
        int screenHeight = CommonUtils.getScreenHeight();
        AppUpdateHelper.setResponsiveLayout(this, topBarView);
        if (isPortrait()) {
            // Example: a 768x1024 portrait screen gives side margins of 72 px and a top margin of
            // 104 px; doubling the width doubles the side margins.
            int recyclerViewMargin = (int) (screenWidth * 72F / 768);
            int recyclerViewMarginTop = (int) (screenHeight * 104F / 1024);
            CommonUtils.setMargins(recyclerView, recyclerViewMargin, recyclerViewMarginTop, recyclerViewMargin, 0);
        }
        // Separate checks, so if neither orientation test holds, the list margins stay as they
        // were.
        if (isLandscape()) {
            int recyclerViewMargin = (int) (screenWidth * 200F / 1024);
            int recyclerViewMarginTop = (int) (screenHeight * 76F / 600);
            CommonUtils.setMargins(recyclerView, recyclerViewMargin, recyclerViewMarginTop, recyclerViewMargin, 0);
        }
        CarPanelLayout.applyLayout(topBarView);
        adapter.notifyDataSetChanged();
    }

    /**
     * 更新设备信息
     */
    private void updateDeviceInfo(DeviceInfo deviceInfo) {
        // Guards the asynchronous path, which can call this after the activity has been destroyed.
        if (CommonUtils.isDestroyed(this)) {
            return;
        }
        //版本号
        String version = "";
        version = AppInfo.getVersionTag();

        String sn = "";
        String hardwareVersion = "";
        String softVersion = "";
        String tid = "";
        // With null input, every device field stays empty and those rows show only their labels.
        if (deviceInfo != null) {
            sn = deviceInfo.devSn;
            hardwareVersion = deviceInfo.hardwareVersion;
            softVersion = deviceInfo.softVersion;
            tid = deviceInfo.productionTime;
        }
        // infoLines is the adapter's backing list, so it is cleared and refilled in place;
        // assigning a new list would leave the adapter showing the old one.
        infoLines.clear();
        infoLines.add(getString(R.string.str_dev_sn) + sn);
        infoLines.add(getString(R.string.str_dev_hd_ver) + hardwareVersion);
        infoLines.add("软件版本号：" + softVersion);
        infoLines.add("APP版本号：" + version);
        infoLines.add("TID：" + tid);
        adapter.notifyDataSetChanged();
    }

    /**
     * 新版本下载、更新
     */
    private View.OnClickListener newVersionClickListener = (View v) -> {
        // The dialog is built only once; onViewsBound sets its buttons each time its views are
        // bound, with cancel dismissing and confirm installing.
        if (downloadDialog == null) {
            //更新提示框
            downloadDialog = new MessageDialog(VersionActivity.this) {
                @Override
                protected void onViewsBound() {
                    setCanceledOnTouchOutside(true);
                    titleText.setVisibility(View.VISIBLE);
                    contentText.setText(null);
                    leftText.setText(R.string.strCancel);
                    rightText.setText(R.string.strConfirm);

                    bottomPanel.setVisibility(View.VISIBLE);
                    rightText.setVisibility(View.VISIBLE);
                    contentText.setVisibility(View.GONE);

                    leftText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                    rightText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Installs the APK from the path saved with the download preferences,
                            // the same path whose existence checkNewVersion tested.
                            CommonUtils.installApk(getApplication(), new File(AppPrefs.getStringPref("PER_KEY_APP_DOWN_PATH", "")));
                        }
                    });
                }
            };
        }
        downloadDialog.show();
    };

    private void dismissUploadTipDialog() {
        // Null and showing checks make these helpers safe to call at any time, including from
        // onDestroy before the dialog exists.
        if (uploadTipDialog != null && uploadTipDialog.isShowing()) uploadTipDialog.dismiss();
    }
    private void dismissProgressHud() {
        if (progressHud != null && progressHud.isShowing()) progressHud.dismiss();
    }

    private void showUploadTip() {
        // Creates or reshows the prompt first, so uploadTipDialog is non-null when its text and
        // tip view are set below.
        showUploadTipDialog();
        uploadTipDialog.contentText.setText(R.string.str_upload_tip);
        uploadTipDialog.tipText.setVisibility(View.VISIBLE);
    }

    /**
     * 上传日志
     */
    private void uploadLog() {
        List<File> files = LogUtils2.getLogFiles();
        String title = "详细见附件！";
        String lastUploadSn = "";
        // Takes the serial number from the first row containing the SN label; a row equal to the
        // bare label has no serial yet and is skipped. Example: a row of label + "A1" yields "A1".
        for (int i = 0; i < infoLines.size(); i++) {
            String line = infoLines.get(i);
            if (line.contains(getString(R.string.str_dev_sn)) && !getString(R.string.str_dev_sn).equals(line)) {
                // replace removes every occurrence of the label, not just the prefix.
                lastUploadSn = line.replace(getString(R.string.str_dev_sn), "");
                title += "\n上传日志设备SN：" + lastUploadSn;
                break;
            }
        }
        File lastLogFile = LogUtils2.getLastLogFile();
        String logFileName = "";
        // The last log file's name is added to the title only when one exists.
        if (lastLogFile != null) {
            logFileName = lastLogFile.getName();
            title += "\n最后记录的日志文件名：" + logFileName;
        }
        //设备信息
        String message = title + "\n************* Android设备信息 ****************" +
                "\n     Device Manufacturer: " + Build.MANUFACTURER +
                "\n     Device Model       : " + Build.MODEL +
                "\n     Android Version    : " + Build.VERSION.RELEASE +
                "\n     Android SDK        : " + Build.VERSION.SDK_INT +
                "\n     App VersionName    : " + AppInfo.getVersionTag() +
                "\n     App VersionCode    : " + AppUtils.getAppVersionCode() +
                "\n************* Android设备信息 ****************\n\n";
        // The returned Disposable is kept so the upload can be cancelled; the callbacks show the
        // HUD when it starts, and show a toast and close the HUD when it ends.
        uploadDisposable = FeedbackUtils.getInstance().upload("日志反馈: log_T620 TPMS", message, files, true, "T620日志文件", new FeedbackUtils.FeedbackCallback() {
            @Override
            public void onUploadStart() {
                Logger.debug(">>>>>>>>>>>>开始执行上传");
                showProgressHud();
            }

            @Override
            public void onUploadResult(boolean result) {
                Logger.debug(">>>>>>>>>>>>上传结果：" + result);
                ToastUtils.showShort(getString(result ? R.string.str_upload_success : R.string.str_upload_fail));
                dismissProgressHud();
            }
        });
    }
    /**
     * 上传日志提示框
     */
    private void showUploadTipDialog() {
        if (uploadTipDialog == null) {
            //上传日志提示框
            uploadTipDialog = (MessageDialog) AppUpdateHelper.showTwoButtonDialog(this, R.string.str_upload_tip, R.string.stringSettingsNo, R.string.stringSettingsYes, (v -> {
                uploadTipDialog.dismiss();
            }), null);
            uploadTipDialog.rightText.setOnClickListener(v -> {
                // When the request returns true, the upload runs at once; otherwise onGranted runs
                // it later, and a denial does nothing.
                if (requestStoragePermission(true, new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        uploadLog();
                    }

                    @Override
                    public void onDenied() {

                    }
                })) {
                    uploadLog();
                }
            });
            uploadTipDialog.setCanceledOnTouchOutside(false); //点击屏幕以外是否关闭对话框
        }
        // Shows the dialog only if it is not already visible, so repeated row clicks do not stack
        // it.
        if (!uploadTipDialog.isShowing()) uploadTipDialog.show();
    }

    /**
     * 显示进度条对话框
     */
    private void showProgressHud() {
        // The prompt is closed before the HUD appears, so only the progress indicator stays on
        // screen.
        dismissUploadTipDialog();
        if (progressHud == null) {
            // Built once; the later setCancellable call installs a cancel listener that disposes
            // the running upload.
            progressHud = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.str_uploading))
                    .setDetailsLabel(null)
                    .setCancellable(false);
            progressHud.setCancellable(dialog -> {
                if (uploadDisposable != null && !uploadDisposable.isDisposed()) {
                    uploadDisposable.dispose();
                }
            });
        }
        // Animation speed and dim amount are reapplied on every show.
        progressHud.setAnimationSpeed(2).setDimAmount(0.5f).show();
    }

    @Override
    protected void onDestroy() {
        // Every dialog still showing is dismissed before destruction, which avoids a leaked-window
        // error.
        if (downloadDialog != null && downloadDialog.isShowing()) downloadDialog.dismiss();
        dismissUploadTipDialog();
        dismissProgressHud();
        // Disposing the upload keeps its callbacks from touching this screen's dialogs after it is
        // gone.
        if (uploadDisposable != null && !uploadDisposable.isDisposed()) {
            uploadDisposable.dispose();
        }
        super.onDestroy();
        // The title click helper is reset only after the base class has finished its own teardown.
        versionClickHelper.reset();
    }
}
