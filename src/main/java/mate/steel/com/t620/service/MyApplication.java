package mate.steel.com.t620.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.blankj.utilcode.util.Utils;

import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.floating.FloatingWidget;
import mate.steel.com.t620.floating.OverlayWindow;
import mate.steel.com.t620.http.bean.UserInfoBean;
import mate.steel.com.http.signed.EncryptedResponseHandler;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.report.AppInfoReporter;
import mate.steel.com.t620.settings.AppSettings;

/**
 * The application: holds the one floating widget and tracks the main screens that are alive and
 * visible.
 */
public class MyApplication extends Application {

    public static MyApplication instance;

    /** The one floating widget, known to its callers under these three names. */
    public FloatingWidget floatWindow;
    public FloatingWidget floatingWindowManager;
    public FloatingWidget service;

    /** Main screens created and not yet destroyed. */
    private int mainScreenCount;
    /** Main screens started and not yet stopped. */
    private int mainScreenVisibleCount;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Utils.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof MainScreenActivity) {
                    mainScreenCount++;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (activity instanceof MainScreenActivity) {
                    mainScreenVisibleCount++;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity instanceof MainScreenActivity) {
                    mainScreenVisibleCount--;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof MainScreenActivity) {
                    mainScreenCount--;
                }
            }
        });
        // Built after instance is set: OverlayWindow takes the application when its class loads.
        floatWindow = new FloatingWidget();
        floatingWindowManager = floatWindow;
        service = floatWindow;
    }

    /**
     * Reports the app info to the server (time sync first); its answer, the app base info, is
     * saved and then checked for a newer app, whose download reaches the main screen as an
     * UpdateEvent.
     */
    public static void init() {
        AppInfoReporter.uploadAppInfo(new ResultCallback<EncryptedResponseHandler>() {
            @Override
            public void accept(EncryptedResponseHandler result) {
                ServiceManager.getInstance().checkForAppUpdate();
            }
        });
    }

    /**
     * Drops the stored user info, so the next request starts a new session.
     */
    public void clearSession() {
        AppSettings.saveUserInfo(new UserInfoBean());
    }

    /**
     * True when another main screen is already alive, so the new one should close. Asked before
     * the new one's onCreate counts it; recreated instances are not asked, since the old one may
     * not be destroyed yet.
     */
    public boolean shouldExit(Activity activity) {
        return activity instanceof MainScreenActivity && mainScreenCount > 0;
    }

    public boolean isMainScreenShowing() {
        return mainScreenVisibleCount > 0;
    }

    public boolean isFloatWindowShowing() {
        return floatWindow.getWindow().isShowing() || floatWindow.mButtonWindow.isShowing();
    }

    public void hideFloatWindow() {
        floatWindow.getWindow().hide();
        floatWindow.mButtonWindow.hide();
    }

    /**
     * The main screen was opened for an attached receiver: it takes the place of the floating
     * window, which the handshake may have raised.
     */
    public void onUsbAttached() {
        if (isFloatWindowShowing()) {
            hideFloatWindow();
        }
    }

    /**
     * On a plain resume of the main screen, the tyre panel gives way to the floating button.
     */
    public void onResumeCheck() {
        if (floatWindow.getWindow().isShowing()) {
            floatWindow.getWindow().hide();
            floatWindow.showButton();
        }
    }

    /**
     * The permission requests are answered: when the floating window is on and overlays are
     * allowed, its button is shown.
     */
    public void onPermissionsHandled() {
        if (AppSettings.isFloatWindowEnabled() && OverlayWindow.canDrawOverlays()) {
            floatWindow.showButton();
        }
    }
}
