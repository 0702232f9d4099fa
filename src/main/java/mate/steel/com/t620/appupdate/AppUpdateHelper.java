/*
 * Static helpers for the app's update, dialog, alarm and settings screens. The update path runs in
 * the background: if the server reports a newer version, it keeps only the current APK in the
 * update directory. It then either accepts an existing file whose size matches the server and
 * whose MD5 checks out, or starts a download whose end result is checked again. Both outcomes are
 * recorded in shared preferences. Alarm playback keeps one shared player plus pending high and low
 * lists that replace a running playlist. Pressure and temperature pickers take their ranges,
 * labels and current positions from the value lists here.
 */
package mate.steel.com.t620.appupdate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mate.steel.com.t620.R;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.t620.playback.AudioPlaylistPlayer;
import mate.steel.com.t620.bean.TireAlarmBean;
import mate.steel.com.t620.bean.app_info.AppBaseInfoBean;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.service.ServiceManager;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.NumberPickerView;
import mate.steel.com.t620.ui.h.MessageDialog;
import mate.steel.com.t620.utils.AppPaths;
import mate.steel.com.t620.utils.AppPrefs;
import mate.steel.com.t620.utils.CommonUtils;
import mate.steel.com.t620.utils.FileUtils2;
import mate.steel.com.t620.utils.Md5Utils;

/**
 * Every member is static, and the only mutable state is the three alarm fields below, shared by
 * all callers.
 */
public class AppUpdateHelper {
    /**
     * Latest high alarms requested while a player was running; null or empty means nothing is
     * waiting. playAlarms writes it and the player's canPlay reads it.
     */
    public static List<TireAlarmBean> pendingHighAlarms;
    public static List<TireAlarmBean> pendingLowAlarms;
    /**
     * The single active alarm player; while it is non-null, new playAlarms calls only update the
     * pending lists. It is cleared by releaseAlarmPlayer and by onPlaybackFailed.
     */
    private static AudioPlaylistPlayer alarmPlayer;

    /**
     * Shows a dialog that can be dismissed by back or outside touch and has both buttons visible.
     */
    public static Dialog showTwoButtonDialog(Context context,
                                             int contentId,
                                             int cancelId,
                                             int confirmId,
                                             final View.OnClickListener cancelListener,
                                             final View.OnClickListener confirmListener) {
        return showTwoButtonDialogCancelable(context, contentId, cancelId, confirmId, cancelListener, confirmListener, true);
    }

    /**
     * The dialog is always cancelable here; showCancel only decides whether the left button and
     * its divider are shown.
     */
    public static Dialog showTwoButtonDialogCancelable(Context context,
                                                       int contentId,
                                                       int cancelId,
                                                       int confirmId,
                                                       final View.OnClickListener cancelListener,
                                                       final View.OnClickListener confirmListener,
                                                       boolean showCancel) {
        return showCustomDialog(context, contentId, cancelId, confirmId, cancelListener, confirmListener, true, null, showCancel);
    }

    /**
     * The three int arguments are string resource ids for the message, left and right texts. The
     * dialog is shown before it is returned, and neutralListener, which may be null, is attached
     * to the message text.
     */
    public static Dialog showCustomDialog(Context context, int contentId, int cancelId,
                                          int confirmId, final View.OnClickListener cancelListener,
                                          final View.OnClickListener confirmListener, final boolean cancelable,
                                          final View.OnClickListener neutralListener, final boolean showCancel) {
        Dialog dialog = new MessageDialog(context) {
            @Override
            protected void onViewsBound() {
                // These settings are applied in MessageDialog's onViewsBound hook, where the text
                // views and divider are used.
                setCancelable(cancelable);
                contentText.setText(contentId);
                rightText.setText(confirmId);
                leftText.setText(cancelId);
                // The divider is hidden with the left button so the confirm button stands alone.
                if (!showCancel) {
                    leftText.setVisibility(View.GONE);
                    lineView.setVisibility(View.GONE);
                }
                contentText.setOnClickListener(neutralListener);
                // Each button dismisses the dialog first and then calls its listener; a null
                // listener just closes the dialog.
                rightText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                        if (confirmListener != null) {
                            confirmListener.onClick(v);
                        }
                    }
                });
                leftText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                        if (cancelListener != null) {
                            cancelListener.onClick(v);
                        }
                    }
                });
            }
        };
        dialog.show();
        return dialog;
    }

    /**
     * Nulling the field lets the next playAlarms build a fresh player instead of storing its lists
     * as pending.
     */
    public static void releaseAlarmPlayer() {
        if (alarmPlayer != null) {
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    /**
     * The callback receives the task only when a verified, complete APK already exists. Otherwise
     * a download starts, and its successful end goes to the download service rather than to the
     * callback.
     */
    public static synchronized void checkForAppUpdate(final ResultCallback<DownloadTask> downloadTaskListener){
        final AppBaseInfoBean appBean = AppSettings.getAppBaseInfo();
        CommonUtils.runInBackground(new Runnable() {
            @Override
            public synchronized void run() {
                String serverVersion = appBean.getAppversionAndroid();
                // When the server version is not newer than the installed one, nothing else runs.
                boolean isNewerVersion = CommonUtils.isNewerThanAppVersion(serverVersion);
                if (isNewerVersion) {
                    LogUtils.i("try update app, server version = " + serverVersion + " , local version = " + AppUtils.getAppVersionName());

                    final File dir = new File(AppPaths.updateDir);
                    String appurl = appBean.getAndroidAppurl();
                    if (appurl == null) {
                        return;
                    }
                    // A result of 0 is treated as unknown, so the last stored timestamp (default
                    // 0) is reused and the file name stays the same across failed lookups.
                    long fileLastModifiedTs = CommonUtils.getRemoteLastModified(appurl);

                    if (fileLastModifiedTs == 0) {
                        fileLastModifiedTs = AppPrefs.getLongPref("androidAppurl_lastModified", fileLastModifiedTs);
                    } else {
                        AppPrefs.putLongPref("androidAppurl_lastModified", fileLastModifiedTs);
                    }



                    // For example, app name X, version 2.1.0 and timestamp 1500 give
                    // X_2.1.0_1500.apk; a new version or remote timestamp yields a new name.
                    final String fileName = Utils.getApp().getString(R.string.app_name) + "_" + serverVersion + "_" + fileLastModifiedTs + ".apk";
                    if (FileUtils.createOrExistsDir(dir)) {
                        List<File> fileList = FileUtils.listFilesInDir(dir);
                        // Removes every entry in the update directory whose name differs from the
                        // current one, so older APKs do not pile up; failed deletions are only
                        // logged.
                        for (File f : fileList) {
                            if (!TextUtils.equals(fileName, f.getName())) {
                                try {
                                    FileUtils.delete(f);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Only fetchProgress and taskEnd act; the other callbacks are left empty.
                        DownloadListener listener = new DownloadListener() {
                            @Override
                            public void taskStart(@NonNull DownloadTask task) {

                            }

                            @Override
                            public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {

                            }

                            @Override
                            public void connectTrialEnd(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                            }

                            @Override
                            public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {

                            }

                            @Override
                            public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {

                            }

                            @Override
                            public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {

                            }

                            @Override
                            public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

                            }

                            @Override
                            public void fetchStart(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {

                            }

                            @Override
                            public void fetchProgress(@NonNull DownloadTask task, int blockIndex, long increaseBytes) {
                                BreakpointInfo breakpointInfo = task.getInfo();
                                if (breakpointInfo != null) {
                                    // Logs bytes received so far against the total length, with
                                    // the current thread.
                                    LogUtils.d(Thread.currentThread() + " appUpdate", breakpointInfo.getTotalOffset() + "/" + breakpointInfo.getTotalLength());
                                }
                            }

                            @Override
                            public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {

                            }

                            @Override
                            public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {


                                // Any end other than COMPLETED leaves the preferences as the else
                                // branch below set them before starting, that is, not complete
                                // with an empty path.
                                if (cause == EndCause.COMPLETED) {

                                    // On an MD5 mismatch verifyDownloadedApk has already deleted
                                    // the file, and the not-complete state is written again.
                                    boolean md5Valid = verifyDownloadedApk(task);
                                    if (!md5Valid) {
                                        AppPrefs.putBooleanPref("PER_KEY_APP_DOWN_COMPLETE", false);
                                        AppPrefs.putStringPref("PER_KEY_APP_DOWN_PATH", "");
                                        return;
                                    }

                                    // Writes the same four keys as the already-downloaded branch,
                                    // so readers see one format whichever path produced the file.
                                    AppPrefs.putStringPref("PER_KEY_NEW_APP_VERSION", appBean.getAppversionAndroid());
                                    AppPrefs.putStringPref("PER_KEY_NEW_APP_VERSION_MD5", appBean.getAndroidAppMd5());
                                    AppPrefs.putBooleanPref("PER_KEY_APP_DOWN_COMPLETE", true);
                                    AppPrefs.putStringPref("PER_KEY_APP_DOWN_PATH", dir.getAbsolutePath() + "/" + fileName);
                                    ServiceManager.getInstance().getDownloadService().onDownloadComplete(task);
                                }
                            }
                        };

                        // The task and downloadFile point at the same directory and name, so the
                        // size check below examines the file the task would write.
                        DownloadTask downloadTask = CommonUtils.buildDownloadTask(appurl, dir, fileName);
                        File downloadFile = new File(dir.getAbsolutePath(), fileName);
                        boolean downloadFileLengthIsValid = false;
                        try {
                            // A failed HEAD request yields 0 and a missing Content-Length yields
                            // -1, so in those cases a non-empty file never counts as valid. An
                            // IOException here leaves the flag false.
                            downloadFileLengthIsValid = FileUtils2.getFileSize(downloadFile) == getRemoteFileLength(appurl);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The conditions are checked in order, so the MD5, which reads the whole
                        // file and deletes it on mismatch, is computed only after status and size
                        // pass.
                        boolean isDownloadComplete = StatusUtil.isCompleted(downloadTask)
                                && downloadFileLengthIsValid
                                && verifyDownloadedApk(downloadTask);
                        // Reuses the existing file without downloading, and it is the only place
                        // the caller's callback is invoked.
                        if (isDownloadComplete) {
                            AppPrefs.putStringPref("PER_KEY_NEW_APP_VERSION", appBean.getAppversionAndroid());
                            AppPrefs.putStringPref("PER_KEY_NEW_APP_VERSION_MD5", appBean.getAndroidAppMd5());
                            AppPrefs.putBooleanPref("PER_KEY_APP_DOWN_COMPLETE", true);
                            AppPrefs.putStringPref("PER_KEY_APP_DOWN_PATH", dir.getAbsolutePath() + "/" + fileName);
                            if (downloadTaskListener != null) {
                                downloadTaskListener.accept(downloadTask);
                            }

                        } else {
                            AppPrefs.putBooleanPref("PER_KEY_APP_DOWN_COMPLETE", false);
                            AppPrefs.putStringPref("PER_KEY_APP_DOWN_PATH", "");

                            // A task reported complete with the wrong size has its file removed
                            // before the new run starts.
                            if (StatusUtil.isCompleted(downloadTask) && downloadFileLengthIsValid == false) {
                                FileUtils.delete(downloadFile);
                            }


                            // The outcome of this run arrives in the listener's taskEnd.
                            CommonUtils.runDownloadTask(downloadTask, listener);
                        }

                    }
                }
            }
        });
    }

    /**
     * Returns false for an empty target, a null or missing file, or a directory; otherwise hashes
     * the file and compares case-insensitively, so upper and lower hex digits match.
     */
    public static boolean verifyFileMd5(String targetMd5, File file) {
        if (TextUtils.isEmpty(targetMd5) || file == null || !file.exists() || !file.isFile()) {
            return false;
        }

        String fileMd5 = Md5Utils.computeMd5(file);
        LogUtils.i("校验MD5：" + targetMd5 + "\n文件MD5：" + fileMd5);
        return targetMd5.equalsIgnoreCase(fileMd5);
    }

    /**
     * Reads the expected MD5 from the current app info; a null bean gives an empty target, which
     * always fails. Any failing file is deleted as a side effect.
     */
    private static boolean verifyDownloadedApk(DownloadTask task) {
        AppBaseInfoBean appBean = AppSettings.getAppBaseInfo();
        final String targetMd5 = appBean != null ? appBean.getAndroidAppMd5() : "";

        boolean verifyMd5 = verifyFileMd5(targetMd5, task.getFile());
        if (!verifyMd5) {
            if (task.getFile() != null) {
                task.getFile().delete();
            }
            LogUtils.w("-----------文件MD5校验不通过----------");
            return false;
        }
        return true;
    }

    /**
     * Returns null, not an empty list, for null or empty input. An alarm whose asset cannot be
     * opened is skipped, so the result may be shorter than the input. Position 2 with type 3 opens
     * alarm/alarm23.wav.
     */
    public static List<AssetFileDescriptor> loadAlarmSoundFiles(List<TireAlarmBean> alarms) {
        List<AssetFileDescriptor> alarmSoundFiles = null;
        if (alarms != null && !alarms.isEmpty()) {
            alarmSoundFiles = new ArrayList<>();
            for (TireAlarmBean alarm : alarms) {// 获取每个轮胎的各项预警，添加到待播放的预警语音播放列表中
                try {
                    AssetFileDescriptor assetFileDescriptor = Utils.getApp().getAssets().openFd(
                            "alarm/alarm" + alarm.getTirePosition()
                                    + "" + alarm.getAlarmType().getType()
                                    + ".wav");
                    alarmSoundFiles.add(assetFileDescriptor);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return alarmSoundFiles;
    }

    public static Configuration getActivityConfiguration(AppCompatActivity activity) {
        return activity.getResources().getConfiguration();
    }


    /**
     * Sends a HEAD request and returns the Content-Length. It returns 0 for a null or empty URL or
     * a failed request, and -1 when the server sends no length. The IOException can only come from
     * building the URL.
     */
    public static long getRemoteFileLength(String remoteUrl) throws IOException {
        long length = 0;
        if (remoteUrl == null || "".equals(remoteUrl)) {
            return length;
        }

        URL url = new URL(remoteUrl);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // HEAD returns headers only, so the length is read without fetching the body.
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows 7; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36 YNoteCef/5.8.0.1 (Windows)");
            length = connection.getContentLength();
        } catch (IOException e) {
            // a failed request reports a length of 0
        } finally {
            if (connection != null) {
                // Disconnects in every case, including after a failure.
                connection.disconnect();
            }
        }

        return length;
    }

    /**
     * Stored values are tenths: entry 9 becomes 0.9 before formatPressure. Array index i matches
     * list index i, which configurePicker relies on.
     */
    public static String[] getMinPressureDisplayValues() {
        List<Integer> values = getMinPressureValues();
        String[] pressures = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            float pressure = values.get(i) * 0.1F;
            pressures[i] = TyreService.getInstance().formatPressure(pressure);
        }
        return pressures;
    }

    /**
     * Values 9 to 39 inclusive give 31 entries.
     */
    public static List<Integer> getMinPressureValues() {
        List<Integer> values = new ArrayList<>();
        for (int i = 9; i <= 39; i++) {
            values.add(i);
        }
        return values;
    }

    /**
     * Same tenths conversion as the minimum list; entry 26 is formatted from 2.6.
     */
    public static String[] getMaxPressureDisplayValues() {
        List<Integer> values = getMaxPressureValues();
        String[] pressures = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            float pressure = values.get(i) * 0.1F;
            pressures[i] = TyreService.getInstance().formatPressure(pressure);
        }
        return pressures;
    }

    /**
     * Values 26 to 60 inclusive give 35 entries.
     */
    public static List<Integer> getMaxPressureValues() {
        List<Integer> values = new ArrayList<>();
        for (int i = 26; i <= 60; i++) {
            values.add(i);
        }
        return values;
    }

    /**
     * Temperatures are shown as plain integers with no conversion.
     */
    public static String[] getTemperatureDisplayValues() {
        List<Integer> values = getTemperatureValues();
        String[] temperatures = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            temperatures[i] = "" + values.get(i);
        }
        return temperatures;
    }

    /**
     * Values 70 to 90 inclusive give 21 entries.
     */
    public static List<Integer> getTemperatureValues() {
        List<Integer> values = new ArrayList<>();
        for (int i = 70; i <= 90; i++) {
            values.add(i);
        }
        return values;
    }


    public static boolean isLandscape(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Valid means present in the picker list, which is what makes indexOf non-negative in
     * configurePicker.
     */
    public static boolean isValidMinPressure(int airValue) {
        List<Integer> values = getMinPressureValues();
        return values.contains(airValue);
    }

    /**
     * A null id gives false, since it never equals the fixed key.
     */
    public static boolean isMinPressureKey(String id) {
        return TextUtils.equals(id, "pressureLowerLimit");
    }

    public static boolean isValidMaxPressure(int airValue) {
        List<Integer> values = getMaxPressureValues();
        return values.contains(airValue);
    }

    public static boolean isMaxPressureKey(String id) {
        return TextUtils.equals(id, "pressureUpperLimit");
    }

    public static boolean isValidTemperature(int temperatureValue) {
        List<Integer> values = getTemperatureValues();
        return values.contains(temperatureValue);
    }

    public static boolean isTemperatureKey(String id) {
        return TextUtils.equals(id, "temperatureUpperLimit");
    }

    /**
     * Does nothing unless AppSettings reports available. While a player exists, the new lists
     * overwrite any earlier pending ones and the call returns. Otherwise sounds load (null for
     * empty lists), pending lists are cleared, and a new player starts.
     */
    public static void playAlarms(final List<TireAlarmBean> highAlarms, final List<TireAlarmBean> lowAlarms, final ResultCallback<Boolean> callback) {
        if (!AppSettings.isAvailable()) {
            return;
        }
        if (alarmPlayer != null) {
            pendingHighAlarms = highAlarms;
            pendingLowAlarms = lowAlarms;
            return;
        }
        List<AssetFileDescriptor> highAlarmFileDescriptors = AppUpdateHelper.loadAlarmSoundFiles(highAlarms);
        List<AssetFileDescriptor> lowAlarmFileDescriptors = AppUpdateHelper.loadAlarmSoundFiles(lowAlarms);
        pendingHighAlarms = null;
        pendingLowAlarms = null;
        alarmPlayer = new AudioPlaylistPlayer(highAlarmFileDescriptors, lowAlarmFileDescriptors) {
            @Override
            public void onPlaybackFailed() {
                // Clearing the field first lets the next playAlarms create a new player; the
                // callback then receives true.
                alarmPlayer = null;
                if (callback != null) {
                    callback.accept(true);
                }
            }

            @Override
            public boolean canPlay() {
                boolean nothingPending = (pendingHighAlarms == null || pendingHighAlarms.isEmpty())
                        && (pendingLowAlarms == null || pendingLowAlarms.isEmpty());
                if (!nothingPending) {
                    releaseAlarmPlayer();
                    AppUpdateHelper.playAlarms(AppUpdateHelper.pendingHighAlarms, AppUpdateHelper.pendingLowAlarms, callback);
                }
                return nothingPending;
            }
        };
        alarmPlayer.start();
    }

    /**
     * Replaces the window's decor view background with the black image drawable.
     */
    public static void setBlackBackground(Activity activity) {
        activity.getWindow().getDecorView().setBackgroundResource(R.drawable.img_black_background);
    }


    /**
     * The three keys differ, so at most one branch runs. Max value is length minus one so picker
     * indices line up with the value lists. A current setting outside the list leaves the picker's
     * value unchanged; a max pressure of 30 selects index 4.
     */
    public static void configurePicker(NumberPickerView picker, String key) {
        if (AppUpdateHelper.isMaxPressureKey(key)) {
            String[] pressures = AppUpdateHelper.getMaxPressureDisplayValues();
            picker.setDisplayedValues(pressures);
            picker.setMaxValue(pressures.length - 1);

            int maxAirValue = TyreService.getInstance().getSettingBean().getMaxAirValue();
            if (AppUpdateHelper.isValidMaxPressure(maxAirValue)) {
                List<Integer> values = AppUpdateHelper.getMaxPressureValues();
                picker.setValue(values.indexOf(maxAirValue));
            }
        }

        if (AppUpdateHelper.isMinPressureKey(key)) {
            String[] pressures = AppUpdateHelper.getMinPressureDisplayValues();
            picker.setDisplayedValues(pressures);
            picker.setMaxValue(pressures.length - 1);

            int minAirValue = TyreService.getInstance().getSettingBean().getMinAirValue();
            if (AppUpdateHelper.isValidMinPressure(minAirValue)) {
                List<Integer> values = AppUpdateHelper.getMinPressureValues();
                picker.setValue(values.indexOf(minAirValue));
            }
        }

        if (AppUpdateHelper.isTemperatureKey(key)) {
            String[] temperatures = AppUpdateHelper.getTemperatureDisplayValues();
            picker.setDisplayedValues(temperatures);
            picker.setMaxValue(temperatures.length - 1);

            int tpValue = TyreService.getInstance().getSettingBean().getTpValue();
            if (AppUpdateHelper.isValidTemperature(tpValue)) {
                List<Integer> values = AppUpdateHelper.getTemperatureValues();
                picker.setValue(values.indexOf(tpValue));
            }
        }
    }

    /**
     * Replaces v's layout params with full-width LinearLayout params whose height is a fraction of
     * screen height. A 1000 px screen gives 77 in portrait and 126 in landscape, truncated; other
     * orientations leave v unchanged.
     */
    public static void setResponsiveLayout(AppCompatActivity activity, View v) {
        int screenHeight = CommonUtils.getScreenHeight();
        final Configuration configuration = AppUpdateHelper.getActivityConfiguration(activity);

        if (AppUpdateHelper.isPortrait(configuration)) {
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.0777f)));
        }

        if (AppUpdateHelper.isLandscape(configuration)) {
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.1267f)));
        }
    }
}
