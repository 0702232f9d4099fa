/*
 * Wraps one view shown as an overlay window through the application's WindowManager, tracking
 * attachment so repeated show or hide calls do nothing. Static members capture the screen size
 * once at class load and handle the overlay permission request and its result under request code
 * 999. setDraggable turns touch moves into window moves and short taps into clicks. Moves, from
 * dragging or from moveTo, go through clampToScreen, which calls updateViewLayout, so the view
 * must be attached first.
 */
package mate.steel.com.t620.floating;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import mate.steel.com.t620.service.MyApplication;

public class OverlayWindow {

    /**
     * Class initialization needs MyApplication.instance already set; the WindowManager is taken
     * from it once.
     */
    private static Application sApplication = MyApplication.instance;
    private static WindowManager sWindowManager = (WindowManager)
            sApplication.getSystemService(Context.WINDOW_SERVICE);
    public static int screenWidth;
    public static int screenHeight;

    static {
        // Screen size is read once at class load, so it does not follow later rotation.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        sWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    private View view;
    /**
     * Whether the view is currently added to WindowManager; show and hide keep it in step.
     */
    private boolean showing;
    private WindowManager.LayoutParams params;

    public OverlayWindow(int layoutId, int width, int height) {
        // Inflated against the application context with no parent, so the window placement comes
        // only from params.
        view = View.inflate(sApplication, layoutId, null);
        params = createLayoutParams(width, height);
    }

    /**
     * 创建一个LayoutParams
     */
    public static WindowManager.LayoutParams createLayoutParams(int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // TYPE_SYSTEM_ALERT is not allowed for app overlays from Android O, so
        // TYPE_APPLICATION_OVERLAY is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        params.format = PixelFormat.RGBA_8888;
        // Top-left gravity makes params.x and params.y offsets from the screen's top-left corner,
        // which clampToScreen relies on.
        params.gravity = Gravity.START | Gravity.TOP;
        // Not focusable and not touch-modal, so key input and touches outside the window reach
        // whatever is behind it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width = width;
        params.height = height;
        return params;
    }

    /**
     * 检查浮窗权限
     */
    public static boolean canDrawOverlays() {
        // The runtime overlay permission check exists from API 23; below that this always reports
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(sApplication);
        }
        return true;
    }

    /**
     * 处理浮窗权限的请求结果
     */
    public static boolean handleOverlayResult(int requestCode, int resultCode, Intent data) {
        // 999 matches the code used by requestOverlayPermission; true only if the permission is
        // now granted.
        if (requestCode == 999) {
            Context context = sApplication.getApplicationContext();
            if (Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 请求浮窗权限
     */
    public static void requestOverlayPermission(Activity activity) {
        // Below API 23 nothing is launched; the result comes back to the activity under request
        // code 999.
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 999);
        }
    }

    public WindowManager.LayoutParams getParams() {
        return params;
    }

    public View getView() {
        return view;
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * 隐藏浮窗
     */
    public boolean hide() {
        // Returns false without calling WindowManager when the view is not attached.
        if (!isShowing()) {
            return false;
        }
        // removeViewImmediate detaches synchronously, so show can add the view again straight
        // away.
        sWindowManager.removeViewImmediate(view);
        setShowing(false);
        return true;
    }

    /**
     * Only changes the flag; it neither adds nor removes the view.
     */
    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    /**
     * 设置可拖动
     */
    public void setDraggable(View target, final View.OnTouchListener touchListener) {
        // Replaces any existing touch listener on target; the caller's listener sees every event
        // first.
        target.setOnTouchListener(new View.OnTouchListener() {
            private int startX;
            private int startY;
            // -1 until the first ACTION_DOWN records the press time.
            private long downTime = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null) {
                    touchListener.onTouch(v, event);
                }
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();
                        downTime = SystemClock.elapsedRealtime();
                        // Consuming DOWN is what delivers the following MOVE and UP events to this
                        // listener.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Deltas use raw screen coordinates because the view moves under the
                        // finger; e.g. rawX going from 100 to 130 shifts params.x by 30, and the
                        // start is reset so the next move is measured from 130.
                        int movedX = (int) event.getRawX() - startX;
                        Log.d("movedX", "movedX=" + movedX);
                        int movedY = (int) event.getRawY() - startY;
                        startX = (int) event.getRawX();
                        startY = (int) event.getRawY();

                        params.x = params.x + movedX;
                        params.y = params.y + movedY;
                        clampToScreen();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A click fires only when the finger is released inside the view within
                        // 300 ms of the press; anything else is treated as a drag.
                        int x = (int)event.getX();
                        if (x > 0 && x < v.getWidth()) {
                            int y = (int)event.getY();
                            if (y > 0 && y < v.getHeight()) {
                                if (SystemClock.elapsedRealtime() - downTime < 300) {
                                    v.performClick();
                                }
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * 移动到指定位置
     */
    public void moveTo(int x, int y) {
        // Clamping also pushes the new position to WindowManager.
        params.x = x;
        params.y = y;
        clampToScreen();
    }

    /**
     * 显示浮窗
     */
    public boolean show() {
        // Returns false without adding when permission is missing or the view is already showing,
        // so callers can tell whether it appeared.
        if (!canDrawOverlays()) {
            return false;
        }
        if (isShowing()) {
            return false;
        }
        sWindowManager.addView(view, params);
        setShowing(true);
        return true;
    }

    public void clampToScreen() {

        // Right and bottom limits are applied before left and top, so a view larger than the
        // screen ends at 0. Example: screenWidth 1280, view width 81, x 1250 becomes 1199; before
        // the first layout the view size is 0.
        if (params.x + getView().getWidth() > screenWidth) {
            params.x = screenWidth - getView().getWidth();
        }
        if (params.x < 0) {
            params.x = 0;
        }
        if (params.y + getView().getHeight() > screenHeight) {
            params.y = screenHeight - getView().getHeight();
        }
        if (params.y < 0) {
            params.y = 0;
        }
        // Applies the position; updateViewLayout fails for a view that was never added.
        sWindowManager.updateViewLayout(view, params);
    }

}
