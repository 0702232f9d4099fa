/*
 * Base for dialogs that build their content in onCreate, which Dialog runs on the first show.
 * Subclasses supply the layout id, bind the views, and give the gravity, width, height and
 * horizontal margin for the window. Fields set in bindViews stay null until then.
 */
package mate.steel.com.t620.ui.h;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import mate.steel.com.t620.R;

/**
 * 公共弹框
 */
public abstract class BaseDialog extends Dialog {
    protected View contentView;
    private Context context;
    /**
     * getContext() is usable here because field initializers run after the Dialog constructor.
     */
    InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    public BaseDialog(Context context) {
        super(context, R.style.ThemeBaseDialog);
        this.context = context;
    }


    /**
     * The height is read only after bindViews, so a subclass can size the window from its bound
     * views. Each value is read once, at creation.
     */
    protected void initContent() {
        contentView = LayoutInflater.from(context).inflate(getLayoutId(), null);
        bindViews(contentView);

        setContentView(contentView);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        lp.horizontalMargin = getHorizontalMargin();
        dialogWindow.setGravity(getGravity());
        lp.width = getWindowWidth();

        if (this.context instanceof Activity) {
            // 获取屏幕宽、高用
            ((Activity) this.context).getWindowManager().getDefaultDisplay();
        }

        lp.height = getWindowHeight();

        dialogWindow.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContent();
    }

    /**
     * Touches that no view consumes reach here; on a press, the soft keyboard is hidden from the
     * focused view's window before normal handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        return super.onTouchEvent(event);
    }

    public abstract int getLayoutId();

    protected abstract void bindViews(View view);

    protected abstract int getGravity(); // 对像你可以选择1.center, 2.center_vertical,3.right,....

    protected int getWindowHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    protected abstract int getWindowWidth();

    protected float getHorizontalMargin() {
        return 0;
    }
}
