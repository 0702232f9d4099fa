/*
 * Manages two overlay windows: a small draggable button and a full-screen tyre-pressure panel,
 * swapping one for the other when either is tapped. updateTyresAndAlarm binds a map of tyre data
 * to four TyreSlot views keyed 1 to 4. When any slot is abnormal or an alarm is pinned, it forces
 * the panel open while the main activity is not resumed. A shared Handler returns the panel to the
 * button after five seconds unless a slot is abnormal. The button position is loaded from and
 * saved to AppSettings, whose float-window switch gates showing either window.
 */
package mate.steel.com.t620.floating;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;

import java.util.Map;

import mate.steel.com.t620.R;
import mate.steel.com.t620.activity.MainScreenActivity;
import mate.steel.com.t620.settings.AppSettings;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.AnimationHelper;
import mate.steel.com.t620.ui.Blinker;
import mate.steel.com.t620.ui.ImageBlinker;
import mate.steel.com.t620.ui.InfiniteImageBlinker;
import mate.steel.com.t620.ui.WheelIndicator;

/**
 * 该类封装了应用程序的浮动控件
 */
public class FloatingWidget {

    /**
     * Panel size comes from the longer screen side, so it is the same in portrait and landscape.
     */
    private final int windowWidth;
    private final int windowHeight;
    /**
     * Bound to the constructing thread's Looper; it carries only the auto-hide callback, which
     * scheduleAutoHide clears before reposting.
     */
    private final Handler handler = new Handler();
    /**
     * Last saved button position, applied each time showButton displays the button.
     */
    private int mPosX;
    private int mPosY;
    /**
     * Current fade animator, kept so resetButtonAlpha can cancel a pending or running fade.
     */
    private ObjectAnimator animator;
    /**
     * The same four slots as the fields below, in key order 1 to 4, iterated when binding tyre
     * data.
     */
    private final TyreSlot[] mTyreSlots;
    /** 按钮浮窗 */
    public final OverlayWindow mButtonWindow;
    private final TextView mButtonText;
    /** 胎压浮窗 */
    private final OverlayWindow mWindow;
    private final ImageView mWarnIcon;
    private final TextView mPressUnit;
    private final TextView mTempUnit;
    private final TyreSlot mLeftTopSlot;
    private final TyreSlot mRightTopSlot;
    private final TyreSlot mLeftBottomSlot;
    private final TyreSlot mRightBottomSlot;

    public FloatingWidget() {
        int widthPixels = ScreenUtils.getScreenWidth();
        int heightPixels = ScreenUtils.getScreenHeight();

        // Example: a 1280x720 screen gives windowWidth 368, windowHeight 326 and buttonSize 81.
        widthPixels = widthPixels > heightPixels ? widthPixels : heightPixels;

        windowWidth = (int) (0.2875f * widthPixels);
        windowHeight = (int) (0.2546875f * widthPixels);
        int buttonSize = (int) (0.06328125f * widthPixels);
        mButtonWindow = new OverlayWindow(R.layout.layout_floating_button, buttonSize, buttonSize);
        // Down cancels the fade and restores button alpha; up saves the dragged position and
        // restarts the delayed fade. OverlayWindow.setDraggable calls this before its own drag
        // logic and ignores its return value.
        mButtonWindow.setDraggable(mButtonWindow.getView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        resetButtonAlpha();
                        break;
                    case MotionEvent.ACTION_UP:
                        savePosition(mButtonWindow.getParams());
                        startBlinkAnimation();
                        break;
                }
                return false;
            }
        });
        // Tapping the button swaps it for the panel; the click comes from OverlayWindow's
        // short-tap detection.
        mButtonWindow.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindow();
                mButtonWindow.hide();
            }
        });
        mButtonText = mButtonWindow.getView().findViewById(R.id.textViewButton);

        // Full-screen window whose root view is the tap target that switches back to the button;
        // only the inner content is sized to windowWidth by windowHeight.
        mWindow = new OverlayWindow(R.layout.layout_floating_window, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        View background = mWindow.getView();
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showButton();
                mWindow.hide();
            }
        });
        ConstraintLayout content = background.findViewById(R.id.constraintLayoutContent);
        ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
        layoutParams.width = windowWidth;
        layoutParams.height = windowHeight;
        content.setLayoutParams(layoutParams);
        mWarnIcon = background.findViewById(R.id.ivWarn);
        mPressUnit = background.findViewById(R.id.textViewPressUnit);
        mTempUnit = background.findViewById(R.id.textViewTempUnit);
        // Slot indexes 1 to 4 are the keys looked up in the tyre map passed to
        // updateTyresAndAlarm.
        mRightTopSlot = new TyreSlot(
                background.findViewById(R.id.imageViewTireRightTop),
                background.findViewById(R.id.layoutTpmsValueRightTop),
                1);
        mLeftTopSlot = new TyreSlot(
                background.findViewById(R.id.imageViewTireLeftTop),
                background.findViewById(R.id.layoutTpmsValueLeftTop),
                2);
        mRightBottomSlot = new TyreSlot(
                background.findViewById(R.id.imageViewTireRightBottom),
                background.findViewById(R.id.layoutTpmsValueRightBottom),
                3);
        mLeftBottomSlot = new TyreSlot(
                background.findViewById(R.id.imageViewTireLeftBottom),
                background.findViewById(R.id.layoutTpmsValueLeftBottom),
                4);
        mTyreSlots = new TyreSlot[]{mRightTopSlot, mLeftTopSlot, mRightBottomSlot, mLeftBottomSlot};

        // Unit text scales with windowHeight; e.g. a height of 326 gives 24 px.
        mPressUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, windowHeight * 0.073619634f);
        mTempUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, windowHeight * 0.073619634f);

        // Restores the button position saved after an earlier drag.
        mPosX = AppSettings.getFloatButtonX();
        mPosY = AppSettings.getFloatButtonY();
    }

    /**
     * 调度自动隐藏计时器
     */
    public void scheduleAutoHide() {
        // Clearing all callbacks first means repeated calls restart the five-second countdown
        // instead of stacking timers.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // While any slot is abnormal the panel stays up, and this callback does not re-arm
                // itself; a later update or a tap changes that.
                if (!hasAbnormal()) {
                    showButton();
                    mWindow.hide();
                }
            }
        }, 5000);
    }

    /**
     * 获取当前悬浮窗
     */
    public OverlayWindow getWindow() {
        return mWindow;
    }

    /**
     * 更新胎压界面
     */
    public void updateTyres(Map<Integer, TyreInfoBean> tyres) {
        // Same as updateTyresAndAlarm without a pinned alarm.
        updateTyresAndAlarm(tyres, false);
    }

    /**
     * 更新胎压以及报警置顶控制
     */
    public void updateTyresAndAlarm(Map<Integer, TyreInfoBean> tyres, boolean alarm) {
        // A key missing from the map gives null, which the slot shows as its placeholder state.
        for(TyreSlot slot : mTyreSlots) {
            slot.bindTyre(tyres.get(slot.index));
        }

        // Abnormal state: red button background, warning icon shown, and the panel replaces the
        // button unless the main activity is in the foreground.
        if (hasAbnormal()) { // 当有胎压异常的时候
            mButtonText.setBackgroundResource(R.drawable.icon_wheel_alarmban_red);
            mWarnIcon.setVisibility(View.VISIBLE);
            if (!MainScreenActivity.isActivityResumed()) {
                FloatingWidget.this.showWindow();
                if (mButtonWindow != null) {
                    mButtonWindow.hide();
                }
            }

        } else { // 没有异常时
            // A pinned alarm without abnormal slots still raises the panel, but leaves the button
            // background and warning icon as they were.
            if (alarm) { // 该车有报警置顶时
                if (!MainScreenActivity.isActivityResumed()) {
                    showWindow();
                    if (mButtonWindow != null) {
                        mButtonWindow.hide();
                    }
                }

            } else { // 没有报警置顶时

                // The red styling and warning icon are cleared only in this branch.
                mButtonText.setBackgroundResource(R.drawable.icon_wheel_alarmban_white);
                mWarnIcon.setVisibility(View.GONE);

                // Restarts the auto-hide countdown when data returns to normal while the panel is
                // open.
                if (mWindow.isShowing()) {
                    scheduleAutoHide();
                }
            }

        }
    }

    /**
     * 显示悬浮按钮
     */
    public boolean showButton() {
        // False when the settings switch is off, permission is missing or the button is already
        // showing; only a fresh show moves it to the saved position and restarts the fade.
        boolean show = tryShowWindow(mButtonWindow);
        if (show) {
            mButtonWindow.moveTo(mPosX, mPosY);
            startBlinkAnimation();
        }
        return show;
    }

    /**
     * 显示胎压浮窗
     */
    public boolean showWindow() {
        // The auto-hide timer starts only when the panel was actually added.
        boolean show = tryShowWindow(mWindow);
        if (show) {
            FloatingWidget.this.scheduleAutoHide();
        }
        return show;
    }

    /**
     * 按钮延时淡出
     */
    public void startBlinkAnimation() {
        // Any running fade is cancelled first so one animator drives the button alpha.
        resetButtonAlpha();
        // Holds 0.8 for 5 s, then fades to 0.4 over 1 s; 0.4 stays until the next touch or show
        // resets it.
        animator = ObjectAnimator.ofFloat(mButtonText, "alpha", 0.8f, 0.4f);
        animator.setStartDelay(5000);
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Cancelling before setting alpha stops a running animator from overwriting the 0.8 value.
     */
    private void resetButtonAlpha() {
        if (animator != null) {
            animator.cancel();
        }
        mButtonText.setAlpha(0.8f);
    }

    /**
     * The window position here was already clamped on-screen by the drag handling before it is
     * persisted.
     */
    private void savePosition(WindowManager.LayoutParams params) {
        AppSettings.saveFloatButtonPosition(params.x, params.y);
        mPosX = params.x;
        mPosY = params.y;
    }

    private boolean tryShowWindow(OverlayWindow window) {
        // The settings switch gates both windows; OverlayWindow.show also checks permission and
        // current visibility.
        if (AppSettings.isFloatWindowEnabled()) {
            return window.show();
        }
        return false;
    }

    /**
     * True if the last tyre bound to any slot reported isAbnormal.
     */
    private boolean hasAbnormal() {
        return mLeftTopSlot.abnormal || mRightTopSlot.abnormal
                || mLeftBottomSlot.abnormal || mRightBottomSlot.abnormal;
    }

    /**
     * One tyre position on the panel: an icon, pressure and temperature texts and an underline,
     * with index as the tyre map key. Every bind also rewrites the unit labels that all slots
     * share.
     */
    private class TyreSlot {
        /**
         * Set on each bind from the tyre's isAbnormal flag and read by hasAbnormal.
         */
        private boolean abnormal;
        private final ImageView icon;
        private final TextView pressText;
        private final TextView tempText;
        private final View underline;
        private final int index;

        public TyreSlot(ImageView icon, View slot, int index) {
            this.icon = icon;
            this.pressText = slot.findViewById(R.id.textViewPress);
            this.tempText = slot.findViewById(R.id.textViewTemp);
            this.underline = slot.findViewById(R.id.viewUnderline);
            this.index = index;

            // Text scales with the panel height; e.g. a height of 326 gives 52 px pressure text
            // and 34 px temperature text.
            pressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, windowHeight * 0.1595092f);
            tempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, windowHeight * 0.10429448f);

            // Each slot starts in the empty placeholder state.
            reset();
        }

        /**
         * 重置之前的胎压状态
         */
        private void reset() {
            bindTyre(null);
        }

        /**
         * 更新胎压界面
         */
        public void bindTyre(TyreInfoBean slotBean) {
            // The unit labels belong to the whole panel, so each bind refreshes them from
            // TyreService.
            mPressUnit.setText(TyreService.getInstance().getAirUnit());
            mTempUnit.setText(TyreService.getInstance().getTempUnit());

            // These defaults describe a tyre with no data: placeholder text, white colours and
            // later the plain gray icon.
            abnormal = false;

            String pressValue = "-.-";
            String temperatureValue = "- -";

            int numColor = Color.WHITE;
            int lineColor = Color.WHITE;
            int warnColor = 0xFFE60012;

            if (slotBean != null) {
                abnormal = slotBean.isAbnormal();

                // Pressure text gets the warning colour for pressure, leak, long-invalid or
                // low-power faults; temperature text and underline use lineColor, which only
                // isTpAbnormal changes.
                if (slotBean.isHightAp() || slotBean.isLowAp() || slotBean.isSlowLeak() || slotBean.isFastLeak()
                        || slotBean.isTyreLongInvalid() || slotBean.isLowPower()) {
                    numColor = warnColor;
                }

                if (slotBean.isTpAbnormal()) {
                    lineColor = warnColor;
                }

                // A long-invalid tyre keeps the placeholders; otherwise TyreService formats the
                // readings.
                if (!slotBean.isTyreLongInvalid()) {
                    pressValue = TyreService.getInstance().formatAirValue(slotBean);
                    temperatureValue = TyreService.getInstance().formatTemperatureOf(slotBean);

                    // Pressure, leak and temperature faults keep the numeric readings; low power
                    // without them replaces pressure with LO and blanks temperature.
                    if (slotBean.isHightAp() || slotBean.isLowAp() || slotBean.isSlowLeak() || slotBean.isFastLeak() || slotBean.isTpAbnormal()) {

                        // do nothing
                    } else if (slotBean.isLowPower()) {
                        pressValue = "LO";
                        temperatureValue = "";
                    }
                }
            }

            pressText.setText(pressValue);
            tempText.setText(temperatureValue);
            pressText.setTextColor(numColor);
            tempText.setTextColor(lineColor);
            underline.setBackgroundColor(lineColor);
            // Stops the icon animation from the previous state before a new one is chosen.
            AnimationHelper.stopAnimation(icon);

            // Icon precedence: pressure, leak or temperature faults blink without end; otherwise
            // long-invalid runs the wheel indicator, low power blinks five times and ends red, and
            // short-invalid shows a static back-gray icon. Outside this branch the plain gray icon
            // is set.
            if (slotBean != null && (slotBean.isAbnormal() || slotBean.isTyreShortInvalid())) { // 当接收到的数据有异常或者失联时

                if (slotBean.isFastLeak() || slotBean.isHightAp() || slotBean.isLowAp() || slotBean.isSlowLeak() || slotBean.isTpAbnormal()) {

                    // A blinker of the right type is reconfigured and restarted; otherwise a new
                    // one is created and stored in the icon's tag under R.id.swtichAnimat.
                    Blinker blinker = AnimationHelper.getBlinker(icon);

                    if (blinker instanceof InfiniteImageBlinker) {
                        InfiniteImageBlinker infiniteImageBlinker = (InfiniteImageBlinker) blinker;
                        infiniteImageBlinker.setBlinkResIds(R.drawable.icon_wheelaram_red, R.drawable.icon_wheel_gray);
                    } else {
                        blinker = new InfiniteImageBlinker(icon, R.drawable.icon_wheelaram_red, R.drawable.icon_wheel_gray);
                        icon.setTag(R.id.swtichAnimat, blinker);
                    }
                    blinker.start();

                } else {
                    if (slotBean.isTyreLongInvalid()) { // 转盘动画设置
                        Blinker blinker = AnimationHelper.getBlinker(icon);

                        // An existing WheelIndicator is restarted as it is, without resetting its
                        // images.
                        if (blinker instanceof WheelIndicator) {
                            // do nothing
                        } else {
                            blinker = new WheelIndicator(icon, R.drawable.icon_wheel_gray, R.drawable.icon_wheelaram_red);
                            icon.setTag(R.id.swtichAnimat, blinker);
                        }
                        blinker.start();

                    } else if (slotBean.isLowPower()) { // 低电量时闪烁报警
                        Blinker blinker = AnimationHelper.getBlinker(icon);

                        // A reused ImageBlinker is reset to the same five-repeat settings a new
                        // one is built with.
                        if (blinker instanceof ImageBlinker) {
                            ImageBlinker imageBlinker = (ImageBlinker) blinker;
                            imageBlinker.setBlinkResIds(R.drawable.icon_wheelaram_red, R.drawable.icon_wheel_gray);
                            imageBlinker.setFinalResId(R.drawable.icon_wheelaram_red);
                            imageBlinker.setRepeatCount(5);
                        } else {
                            blinker = new ImageBlinker(icon, R.drawable.icon_wheelaram_red, R.drawable.icon_wheel_gray, 5, R.drawable.icon_wheelaram_red);
                            icon.setTag(R.id.swtichAnimat, blinker);
                        }
                        blinker.start();

                    } else if (slotBean.isTyreShortInvalid()) {
                        icon.setImageResource(R.drawable.icon_wheel_backgray);
                    }
                }
            } else {
                icon.setImageResource(R.drawable.icon_wheel_gray);
            }
        }
    }
}
