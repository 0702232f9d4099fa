/*
 * Background service that runs the tyre-monitor link through the TyreService singleton. onCreate
 * tears down any old link, opens a new one with auto-reconnect, sets a ready callback and posts a
 * persistent notification. After each connect it sends a status request. The reply reads device
 * info, polls every tyre, and either refreshes the floating window or opens the main screen. Tyre
 * data from the ready callback, from disconnects and from EventBus events flows into
 * handleTyreInfo. That method compares a sum of abnormal states with lastAbnormalSum to decide
 * when alarm sound starts or stops, and opens the main screen when an alarm is present and the
 * floating window cannot show.
 */
package mate.steel.com.t620.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.blankj.utilcode.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import mate.steel.com.t620.R;
import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.activity.UsbActivity;
import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.bean.TireAlarmBean;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.TyreInfoCollection;
import mate.steel.com.t620.presenter.Callback;
import mate.steel.com.t620.flags.FlagBox;
import mate.steel.com.t620.flags.ResetEvent;
import mate.steel.com.t620.flags.ToggleFlag;
import mate.steel.com.t620.floating.OverlayWindow;
import mate.steel.com.t620.queue.Logger;
import mate.steel.com.t620.queue.OpenResultListener;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.queue.WriteRequest;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.t620.utils.LogUtils2;
import mate.steel.com.t620.utils.UiThreadUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HandlerService extends Service {
    private static final String TAG = HandlerService.class.getSimpleName();
    /**
     * Bound to the looper of the thread that builds the service, which Android does on the main
     * thread, so runnables posted here run there.
     */
    private Handler handler = new Handler();
    /**
     * The pending status request, kept so a new connection or onDestroy can cancel it.
     */
    private WriteRequest writeRequest;
    /**
     * Requests all tyres once. It is run directly after a status reply, and onDisconnect also
     * removes any copy posted to the handler.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            TyreService.getInstance().requestAllTyres();
        }
    };
    /**
     * Set from the first start intent only. While true, the next status reply opens the main
     * screen instead of updating the floating window, then clears it.
     */
    private boolean afterOpenMainScreen = false;
    private boolean serviceStarted = false;
    private Callback connectionListener = new Callback() {
        @Override
        public void onConnectSuccess() {
            Logger.e(">>>>>>>>>connect status : connectSuccess");
            // Zeroing makes the first reading after a connect compare against 0, so any alarm
            // present at connect time is played.
            lastAbnormalSum = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            LogUtils2.logEvent("---ConnectSuccess---");
            // Cancels any earlier status request before sending a new one, so at most one is
            // pending.
            scheduleWriteRequest();
            // Announces the live link on the EventBus; onDisconnect posts the matching false.
            EventBus.getDefault().post(new ToggleFlag(true));
        }

        @Override
        public void onConnectFail() {
            Logger.e(">>>>>>>>>connect status : connectFail");
            LogUtils2.logEvent("---ConnectFail---");
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onDisconnect() {
            Logger.e(">>>>>>>>>connect status : disConnect");
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            LogUtils2.logEvent("---Disconnect---");
            // Stops polling and alarm sound, then reprocesses the last known tyres so the floating
            // window shows their final state.
            handler.removeCallbacks(pollRunnable);
            EventBus.getDefault().post(new ToggleFlag(false));
            AppUpdateHelper.releaseAlarmPlayer();
            handleTyreInfo(TyreService.getInstance().getTyres());
        }

        @Override
        public void onStartConnect() {
            Logger.e(">>>>>>>>>connect status : startConnect");
            LogUtils2.logEvent("---StartConnect---");
        }

    };
    private OpenResultListener permissionListener = new OpenResultListener() {
        @Override
        public void onResult(boolean result) {
            // When permission is granted, ensureConnected retries the link. When it is denied, a
            // toast is posted to the handler instead.
            if (result) {
                TyreService.getInstance().ensureConnected();
                LogUtils2.print(TAG, "try Permission access usb");
            } else {
                LogUtils2.print(TAG, "not Permission access usb");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HandlerService.this, R.string.descri_not_permission, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        }
    };
    /**
     * Ready callback: both steps are posted to the handler, so they run on its thread whatever
     * thread reports readiness.
     */
    private ResultCallback<Boolean> tyreStateListener = new ResultCallback<Boolean>() {
        @Override
        public void accept(Boolean result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleTyreInfo(TyreService.getInstance().getTyres());
                    subscribeTyreInfo();
                }
            });
        }
    };
    private ResultCallback<Boolean> resetListener = new ResultCallback<Boolean>() {
        @Override
        public void accept(Boolean result) {
            // Passed to playAlarms. Zeroing makes the next reading count as changed even when the
            // tyre states are identical.
            lastAbnormalSum = 0;
        }
    };
    private io.reactivex.disposables.Disposable tyreDisposable;

    private void cancelWriteRequest() {
        if (this.writeRequest != null) {
            // The field keeps the cancelled request, so a later cancel calls cancel on it again.
            writeRequest.cancel();
        }
    }

    private void scheduleWriteRequest() {
        cancelWriteRequest();
        // Only a true result triggers device info and a tyre poll. The screen update below runs
        // for both results.
        writeRequest = TyreService.getInstance().requestStatus(new ResultCallback<Boolean>() {
            @Override
            public void accept(Boolean result) {
                if (result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TyreService.getInstance().readDeviceInfo(null);
                            pollRunnable.run();
                        }
                    });
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Opens the main screen when the flag from the start intent is set or
                        // overlays cannot be drawn; otherwise it refreshes the floating window.
                        if (!afterOpenMainScreen && OverlayWindow.canDrawOverlays()) {
                            MyApplication.instance.floatWindow.updateTyresAndAlarm(TyreService.getInstance().getTyres(), true);
                        } else {
                            afterOpenMainScreen = false;
                            UsbActivity.startMainScreen(HandlerService.this.getApplication());
                        }
                    }
                });

            }
        }, 2000, new ResultCallback<Boolean>() {
            @Override
            public void accept(Boolean result) {
            }
        });
    }

    private int lastAbnormalSum = 0;

    /**
     * Adds the low byte of the state of each abnormal bean whose position is below 5. A null or
     * empty map, or null beans, add nothing. Example: abnormal beans at positions 1 and 3 with
     * states 0x102 and 0x04 give 2 + 4 = 6, and an abnormal bean at position 5 is ignored.
     */
    private int sumAbnormalState(HashMap<Integer, TyreInfoBean> infoBeans) {
        int sum = 0;
        if (infoBeans != null) {
            if (infoBeans.size() > 0) {
                Collection<TyreInfoBean> tireInfos = infoBeans.values();
                if (tireInfos == null) {
                    return sum;
                }
                for (TyreInfoBean bean : tireInfos) {
                    if (bean == null) {
                        continue;
                    }
                    if (bean.isAbnormal()) {
                        if (bean.getPosition() < 5) {
                            sum += bean.getState() & 0xFF;
                        }
                    }
                }
            }
        }
        return sum;
    }

    /**
     * Returns false and adds nothing if any argument is null. High pressure, low pressure, fast
     * leak and temperature alarms go into the first list, while long-invalid and low-power alarms
     * go into the special list. A slow leak marks an alarm but adds no entry.
     */
    private boolean collectAlarms(TyreInfoBean bean,
                                  ArrayList<TireAlarmBean> alarmBeanList,
                                  ArrayList<TireAlarmBean> specialAlarmBeanList) {
        boolean hasAlarm = false;
        if (bean == null || alarmBeanList == null || specialAlarmBeanList == null) {
            return false;
        }
        if (bean.isHightAp()) {
            alarmBeanList.add(new TireAlarmBean(bean.getPosition(), TireAlarmBean.AlarmType.AirHight));
            hasAlarm = true;
        }
        if (bean.isLowAp()) {
            alarmBeanList.add(new TireAlarmBean(bean.getPosition(), TireAlarmBean.AlarmType.AirLow));
            hasAlarm = true;
        }
        if (bean.isFastLeak()) {
            alarmBeanList.add(new TireAlarmBean(bean.getPosition(), TireAlarmBean.AlarmType.FastLeak));
            hasAlarm = true;
        }
        if (bean.isSlowLeak()) {
            hasAlarm = true;
        }
        if (bean.isTpAbnormal()) {
            alarmBeanList.add(new TireAlarmBean(bean.getPosition(), TireAlarmBean.AlarmType.TpHight));
            hasAlarm = true;
        }
        if (bean.isTyreLongInvalid()) {
            specialAlarmBeanList.add(new TireAlarmBean(bean.getPosition(), TireAlarmBean.AlarmType.TyreLose));
            hasAlarm = true;
        }
        if (bean.isLowPower()) {
            specialAlarmBeanList.add(new TireAlarmBean(bean.getPosition(), TireAlarmBean.AlarmType.LowPower));
            hasAlarm = true;
        }
        return hasAlarm;
    }

    /**
     * Stores the new sum on every call, so a change is reported only once. Example: stored 0, new
     * sum 6 gives true and stores 6; the same data next time gives false.
     */
    private boolean hasAbnormalChanged(HashMap<Integer, TyreInfoBean> infoBeans) {
        int sumOfState = sumAbnormalState(infoBeans);
        boolean hasChanged = (sumOfState != lastAbnormalSum);
        lastAbnormalSum = sumOfState;
        return hasChanged;
    }

    private void subscribeTyreInfo() {
        // Starts a new tyre query only when none exists or the previous one has been disposed, so
        // repeated ready callbacks do not stack subscriptions.
        if (tyreDisposable == null || tyreDisposable.isDisposed()) {
            tyreDisposable = TyreService.getInstance().queryAllTyres(TyreService.getInstance().getTyres(), null);
        }
    }

    private void handleTyreInfo(Object tyres) {
        // Only a TyreInfoCollection is processed; null or any other type returns without touching
        // the alarm or the window.
        if (tyres == null) {
            return;
        }
        if (tyres instanceof TyreInfoCollection) {
            final TyreInfoCollection infoCollection = (TyreInfoCollection) tyres;
            if (infoCollection.size() > 0) {
                // Called on every non-empty pass, before collecting alarms, so lastAbnormalSum
                // always tracks the latest reading.
                boolean abnormalChanged = hasAbnormalChanged(infoCollection);
                boolean hasAbnormal;
                boolean result;
                // Only these four positions are checked, and this order sets the order of entries
                // in both alarm lists.
                int[] positions = {2, 1, 4, 3};
                ArrayList<TireAlarmBean> alarmBeanList = new ArrayList<>();
                ArrayList<TireAlarmBean> specialAlarmBeanList = new ArrayList<>();
                hasAbnormal = false;
                for (int i = 0; i < 4; i++) {
                    result = collectAlarms(infoCollection.get(positions[i]), alarmBeanList, specialAlarmBeanList);
                    if (result) {
                        hasAbnormal = true;
                    }
                }
                try {
                    // Sound changes only when the abnormal sum changes, so the same alarms
                    // reported again do not restart playback.
                    if (abnormalChanged) {
                        //数组大于0才需要播放，没有就停掉之前的播放;
                        if (alarmBeanList.size() > 0 ||
                                specialAlarmBeanList.size() > 0) {
                            AppUpdateHelper.playAlarms(alarmBeanList, specialAlarmBeanList, resetListener);
                        } else {
                            AppUpdateHelper.releaseAlarmPlayer();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (hasAbnormal) {
                    // Opens the main screen when the floating window is disabled in settings or
                    // overlay drawing is not allowed.
                    if (!AppSettings.isFloatWindowEnabled() || !OverlayWindow.canDrawOverlays()) {
                        launchMainScreen();
                    }
                }
            }
            // Runs even for an empty collection, so the floating window is refreshed with no tyres
            // too.
            UiThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyApplication.instance.floatWindow.updateTyres(infoCollection);
                }
            });
        }
    }

    private void launchMainScreen() {
        MyApplication app = (MyApplication) getApplication();
        // Does nothing if the main screen is already showing. Otherwise it hides the floating
        // window before launching.
        if (!app.isMainScreenShowing()) {
            if (app.isFloatWindowShowing()) {
                app.hideFloatWindow();
            }
            Intent nextIntent = new Intent(this, MainScreenActivity.class);
            // Starting an activity from a service context requires a new task.
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent sender = PendingIntent.getActivity(this, 0, nextIntent, 0);
            try {
                // If sending the pending intent throws, the activity is started directly instead.
                sender.send();
            } catch (Exception e) {
                e.printStackTrace();
                startActivity(nextIntent);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterAbnormalVoiceStateEvent(FlagBox flagBox) {
        if (flagBox == null) {
            return;
        }
        // A false flag is ignored. A true flag zeroes the sum, so alarms that already exist are
        // played again.
        if (flagBox.getFlag()) {//打开语音状态
            lastAbnormalSum = 0;
            handleTyreInfo(TyreService.getInstance().getTyres());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterReSetting(ResetEvent event) {
        if (event != null) {
            // Stops the player and reprocesses the tyres. The sum is not zeroed here, so sound
            // restarts only if the abnormal sum differs from the stored one.
            AppUpdateHelper.releaseAlarmPlayer();
            handleTyreInfo(TyreService.getInstance().getTyres());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // EventBus throws when the same subscriber registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Clears any previous device and link before connecting anew. A null permission action
        // keeps the connection's default action, and true enables reconnect on attach.
        TyreService.getInstance().disconnectDevice();
        TyreService.getInstance().disconnect();
        TyreService.getInstance().connect(getApplicationContext(), null, connectionListener, permissionListener, true);
        TyreService.getInstance().setReadyCallback(tyreStateListener);
        Intent intent = new Intent(this, MainScreenActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(getResources().getText(R.string.app_name));
        builder.setContentIntent(pIntent);
        Notification notification = builder.build();
        // Notification id 1 with no-clear set, so the user cannot swipe it away; it is posted, not
        // used to start the service in the foreground.
        notification.flags = Notification.FLAG_NO_CLEAR;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1, notification);

        // Registration with ServiceManager happens last, after the link and the notification are
        // set up.
        ServiceManager.getInstance().attach(HandlerService.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Drops every queued runnable, so no posted status, toast or tyre update runs after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        // The link, its pending request and the tyre query are released with the service.
        cancelWriteRequest();
        if (tyreDisposable != null) {
            tyreDisposable.dispose();
        }
        TyreService.getInstance().disconnect();
        if (AppUtils.isAppDebug()) {
            Toast.makeText(this, "service is onDestroy", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // afterOpenMainScreen is read only on the first start, and a null intent leaves it false.
        // Every start still calls ensureConnected.
        if (!serviceStarted) {
            if (intent != null) {
                afterOpenMainScreen = intent.getBooleanExtra("afterOpenMainScreen", false);
            }
            serviceStarted = true;
        }
        // Runs on every start, so repeated starts retry the link if it is down.
        TyreService.getInstance().ensureConnected();
        return super.onStartCommand(intent, flags, startId);
    }
}
