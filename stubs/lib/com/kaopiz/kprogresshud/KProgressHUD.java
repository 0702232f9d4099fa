/*
 * Stand-in for the unserved KProgressHUD library (com.kaopiz.kprogresshud): a simple progress
 * dialog (a spinning indicator with a label and an optional details label) offering only the
 * members this app calls.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KProgressHUD {

    /**
     * The library's Style also has PIE_DETERMINATE, ANNULAR_DETERMINATE and BAR_DETERMINATE; this
     * stub has only the spinner, and setStyle below ignores its argument.
     */
    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Context mContext;
    private final ProgressDialog mProgressDialog;
    private float mDimAmount = 0;
    private int mAnimateSpeed = 1;
    private String mLabel;
    private String mDetailsLabel;
    private boolean mCancellable = true;
    private DialogInterface.OnCancelListener mCancelListener;

    public KProgressHUD(Context context) {
        mContext = context;
        mProgressDialog = new ProgressDialog(context);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        // SPIN_INDETERMINATE is the only style; its view is the spinner below.
        return this;
    }

    /**
     * Here the label is only stored and reaches the screen at the dialog's next onStart, whereas
     * the library's setLabel also updates a HUD that is already showing.
     */
    public KProgressHUD setLabel(String label) {
        mLabel = label;
        return this;
    }

    /**
     * As with setLabel, a details label set while the HUD is showing stays unseen until it is
     * shown again, unlike the library, which updates it at once.
     */
    public KProgressHUD setDetailsLabel(String detailsLabel) {
        mDetailsLabel = detailsLabel;
        return this;
    }

    public KProgressHUD setCancellable(boolean isCancellable) {
        mCancellable = isCancellable;
        mCancelListener = null;
        return this;
    }

    public KProgressHUD setCancellable(DialogInterface.OnCancelListener listener) {
        mCancellable = listener != null;
        mCancelListener = listener;
        return this;
    }

    /** 1 is the normal speed; 2 spins twice as fast. */
    public KProgressHUD setAnimationSpeed(int scale) {
        mAnimateSpeed = scale;
        return this;
    }

    /** 0 (no dim) to 1 (black) for the window behind the HUD. */
    public KProgressHUD setDimAmount(float dimAmount) {
        if (dimAmount >= 0 && dimAmount <= 1) {
            mDimAmount = dimAmount;
        }
        return this;
    }

    public KProgressHUD show() {
        if (!isShowing()) {
            mProgressDialog.setCancelable(mCancellable);
            mProgressDialog.setOnCancelListener(mCancelListener);
            mProgressDialog.show();
        }
        return this;
    }

    public boolean isShowing() {
        return mProgressDialog.isShowing();
    }

    public void dismiss() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }

    private class ProgressDialog extends Dialog {
        private SpinView spinView;
        private TextView labelText;
        private TextView detailsText;

        ProgressDialog(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER);
            int padding = dpToPx(16);
            container.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.parseColor("#b0000000"));
            background.setCornerRadius(dpToPx(10));
            container.setBackground(background);

            spinView = new SpinView(getContext());
            int size = dpToPx(40);
            container.addView(spinView, new LinearLayout.LayoutParams(size, size));
            labelText = createText(16);
            container.addView(labelText);
            detailsText = createText(12);
            container.addView(detailsText);
            setContentView(container);

            Window window = getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = mDimAmount;
            layoutParams.gravity = Gravity.CENTER;
            window.setAttributes(layoutParams);
        }

        @Override
        protected void onStart() {
            super.onStart();
            getWindow().setDimAmount(mDimAmount);
            spinView.setAnimationSpeed(mAnimateSpeed);
            setLabelText(labelText, mLabel);
            setLabelText(detailsText, mDetailsLabel);
        }

        private TextView createText(int sizeSp) {
            TextView textView = new TextView(getContext());
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, dpToPx(8), 0, 0);
            return textView;
        }

        private void setLabelText(TextView textView, String text) {
            textView.setText(text);
            textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /** Twelve spokes, one step of 30 degrees per frame; the speed divides the frame time. */
    private static class SpinView extends View {
        private static final float FRAME_TIME = 1000f / 12;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int step;
        private int speed = 1;
        private boolean needToUpdateView;

        private final Runnable updateViewRunnable = new Runnable() {
            @Override
            public void run() {
                step = (step + 1) % 12;
                invalidate();
                if (needToUpdateView) {
                    postDelayed(this, (long) (FRAME_TIME / speed));
                }
            }
        };

        SpinView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        void setAnimationSpeed(int speed) {
            this.speed = speed > 0 ? speed : 1;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            needToUpdateView = true;
            post(updateViewRunnable);
        }

        @Override
        protected void onDetachedFromWindow() {
            needToUpdateView = false;
            removeCallbacks(updateViewRunnable);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float radius = Math.min(cx, cy);
            paint.setStrokeWidth(radius / 6);
            for (int i = 0; i < 12; i++) {
                paint.setAlpha(255 * (((i + 12 - step) % 12) + 1) / 12);
                canvas.save();
                canvas.rotate(i * 30, cx, cy);
                canvas.drawLine(cx, cy - radius * 0.5f, cx, cy - radius * 0.9f, paint);
                canvas.restore();
            }
        }
    }
}
