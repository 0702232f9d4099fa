/*
 * Pairs all tyres at once and shows each of up to four slots on the car diagram as either live
 * pressure and temperature or a position hint. initData starts TyreService.collectTyres with four
 * callbacks: collected tyre data, a completion flag, a timeout flag and the connection state.
 * Results go into tyreInfos and then through updateTyres and bindTyreView to the slot views. The
 * loading flag feeds isAutoFinishEnabled, so auto-finish stays allowed until completion reports
 * true. Results survive recreation through saved instance state, and onDestroy cancels the
 * request, the dialog and the animations.
 */
package mate.steel.com.t620.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;

import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.view.CarViewBean;
import mate.steel.com.t620.bean.view.TyreInfoViewBean;
import mate.steel.com.t620.flags.AutoFinishEvent;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.queue.WriteRequest;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.AnimationHelper;
import mate.steel.com.t620.ui.CarPanelLayout;
import mate.steel.com.t620.ui.h.MessageDialog;
import mate.steel.com.t620.utils.ScreenUtils2;

import org.greenrobot.eventbus.EventBus;

public class PairAllActivity extends BaseActivity {

    private CarViewBean carView;
    /**
     * tyreViews, positionViews and descViews are all keyed by tyre position 1 to 4. setupWidgets
     * maps 1, 2, 3 and 4 to the sysRF, sysLF, sysRR and sysLR containers.
     */
    private HashMap<Integer, TyreInfoViewBean> tyreViews;
    private HashMap<Integer, View> positionViews = new HashMap<>();
    private HashMap<Integer, TextView> descViews = new HashMap<>();
    /**
     * 为 true 时允许自动结束
     */
    private boolean loading = true;
    /**
     * Null until data arrives or is restored. A non-null value makes initData skip starting a new
     * collection.
     */
    private HashMap<Integer, TyreInfoBean> tyreInfos;
    private MessageDialog timeoutDialog;
    /**
     * Handle returned by collectTyres, used only for cancelling. It stays null when a restored
     * screen never starts a collection, hence the null check in cancelPairTask.
     */
    private WriteRequest pairTask;
    private ImageView arrowLeftFront;
    private ImageView arrowRightFront;
    private ImageView arrowLeftRear;
    private ImageView arrowRightRear;
    private boolean connected;

    @Override
    protected boolean isAutoFinishEnabled() {

        return loading;
    }

    private void cancelPairTask() {
        if (pairTask != null) pairTask.cancel();
    }

    @Override
    protected void onViewClicked(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * Called once a true completion result arrives, to return the first four wheel icons to their
     * gray images through AnimationHelper.
     */
    private void resetWheelIcons() {
        for (int i = 1; i < 5; i++) {
            AnimationHelper.animateTyreIcon(carView.tyreImageViews.get(i), R.drawable.icon_carriage_wheel_normal_gray, R.drawable.icon_carriage_wheel_normal_small_gray);
        }
    }

    /**
     * The dialog is built only once and reused, and it is shown only if not already visible, so
     * repeated timeout reports don't stack dialogs. Outside touches are ignored and the bottom bar
     * is hidden. Tapping the message or pressing back are the only exits, and both post an
     * AutoFinishEvent and finish this screen.
     */
    private void showTimeoutDialog() {
        if (timeoutDialog == null) {
            timeoutDialog = new MessageDialog(this) {
                @Override
                protected void onViewsBound() {
                    setBottomVisible(false);
                    contentText.setText(R.string.descri_pair_timeout);
                    contentText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            EventBus.getDefault().post(new AutoFinishEvent());
                            PairAllActivity.this.finish();
                        }
                    });
                }
            };
            timeoutDialog.setCanceledOnTouchOutside(false);
            timeoutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        EventBus.getDefault().post(new AutoFinishEvent());
                        finish();
                    }
                    // Returning false lets the dialog continue its own key handling after finish
                    // has been requested.
                    return false;
                }
            });
        }
        if (!timeoutDialog.isShowing()) {
            timeoutDialog.show();
        }
    }

    /**
     * Sizes the slot texts from their laid-out heights, so it needs a finished layout; before
     * layout those heights are 0. The description gets the value row height plus a screen-width
     * correction. For example, 1200 px wide in landscape adds 1200/300 = 4 px.
     */
    private void adjustTextSizes(TyreInfoViewBean tyreInfoViewbean) {
        //适配字体大小
        if (tyreInfoViewbean == null) {
            return;
        }
        float correction = 1*ScreenUtils2.getScreenWidth()/(ScreenUtils2.isLandscape() ? 300 : 512);
        float defaultSize = correction + ((View) tyreInfoViewbean.tvTpValue.getParent()).getHeight();
        //描述
        tyreInfoViewbean.tvOtherDes.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        //气压
        String text = tyreInfoViewbean.tvAirValue.getText().toString();
        // Values longer than three characters shrink only when they overflow. With a parent 60 px
        // high, an overflowing "12.5" gets 60*3/4 = 45 px instead of 60.
        if (text.length() > 3) {
            //获取气压尺寸
            int measureText = (int) tyreInfoViewbean.tvAirValue.getPaint().measureText(text);
            if (measureText >= tyreInfoViewbean.tvAirValue.getWidth()) {
                tyreInfoViewbean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) tyreInfoViewbean.tvAirValue.getParent()).getHeight() * 3 / text.length());
            } else {
                tyreInfoViewbean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) tyreInfoViewbean.tvAirValue.getParent()).getHeight());
            }
        } else {
            tyreInfoViewbean.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) tyreInfoViewbean.tvAirValue.getParent()).getHeight());
        }
        tyreInfoViewbean.tvAirUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, tyreInfoViewbean.tvAirUnit.getHeight());
        tyreInfoViewbean.tvTpUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, tyreInfoViewbean.tvTpUnit.getHeight());
        tyreInfoViewbean.tvTpValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((View) tyreInfoViewbean.tvTpValue.getParent()).getHeight());

    }

    /**
     * Resets the slot to its idle look first (animation stopped, gray wheel, empty description) so
     * state from an earlier result does not linger. With data, the values show and the position
     * hint hides. Without data, the values become INVISIBLE, keeping their space, and the hint
     * shows.
     */
    private void bindTyreView(TyreInfoBean info, TyreInfoViewBean tyreInfoViewbean, ImageView imageView, View positionView) {
        AnimationHelper.stopAnimation(imageView);
        imageView.setImageResource(R.drawable.icon_carriage_wheel_normal_gray);
        tyreInfoViewbean.tvOtherDes.setText(null);
        tyreInfoViewbean.tvOtherDes.setTextColor(ContextCompat.getColor(this, R.color.color_c3c2c2));
        tyreInfoViewbean.tvAirUnit.setText(TyreService.getInstance().getAirUnit());
        tyreInfoViewbean.tvTpUnit.setText(TyreService.getInstance().getTempUnit());
        //绑定数据
        if (info != null) {
            tyreInfoViewbean.tvAirValue.setText(TyreService.getInstance().formatAirValue(info));
            tyreInfoViewbean.tvTpValue.setText(TyreService.getInstance().formatTemperatureOf(info));
            tyreInfoViewbean.tvAirUnit.setVisibility(View.VISIBLE);
            tyreInfoViewbean.tvAirValue.setVisibility(View.VISIBLE);
            tyreInfoViewbean.tvTpUnit.setVisibility(View.VISIBLE);
            tyreInfoViewbean.tvTpValue.setVisibility(View.VISIBLE);
            positionView.setVisibility(View.GONE);
            tyreInfoViewbean.tvAirValue.setTextColor(ContextCompat.getColor(this, R.color.color_ffffff));
            tyreInfoViewbean.tvTpValue.setTextColor(ContextCompat.getColor(this, R.color.color_c9c9c9));
        } else {
            tyreInfoViewbean.tvAirUnit.setVisibility(View.INVISIBLE);
            tyreInfoViewbean.tvAirValue.setVisibility(View.INVISIBLE);
            tyreInfoViewbean.tvTpUnit.setVisibility(View.INVISIBLE);
            tyreInfoViewbean.tvTpValue.setVisibility(View.INVISIBLE);
            positionView.setVisibility(View.VISIBLE);
        }
        adjustTextSizes(tyreInfoViewbean);
    }

    /**
     * A null map is treated as empty, which blanks every slot. The loop stops at four slots or at
     * the number of wheel images, whichever is smaller.
     */
    private void updateTyres(HashMap<Integer, TyreInfoBean> tyres) {

        if (tyres == null) {
            tyres = new HashMap<>();
        }

        for (int i = 1; i < 5 && i < carView.tyreImageViews.size() + 1; i++) {
            TyreInfoBean info = tyres.get(i);
            TyreInfoViewBean tyreInfoViewbean = tyreViews.get(i);
            ImageView imageView = carView.tyreImageViews.get(i);
            View positionView = positionViews.get(i);
            bindTyreView(info, tyreInfoViewbean, imageView, positionView);
            if (info != null)
                if (info.isAbnormal()) {
                }
        }
    }

    @Override
    protected void initData() {
        updateTyres(tyreInfos);
        if (tyreInfos == null) {
            // The returned request is kept so it can be cancelled by the first data result or by
            // onDestroy.
            pairTask = TyreService.getInstance().collectTyres(new ResultCallback<HashMap<Integer, TyreInfoBean>>() {
                @Override
                public void accept(HashMap<Integer, TyreInfoBean> tyres) {
                    // A data result cancels the running request, keeps auto-finish allowed and
                    // restarts its timer, and only then stores and shows the new data.
                    loading = true;
                    cancelPairTask();
                    restartAutoFinishTimer();
                    tyreInfos = tyres;
                    updateTyres(tyres);
                }
            }, new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean result) {
                    // A true completion result turns auto-finish off for the rest of this screen
                    // and greys the wheel icons.
                    if (result) {
                        cancelAutoFinish();
                        loading = false;
                        resetWheelIcons();
                    }
                }
            }, new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean result) {
                    if (result) {
                        showTimeoutDialog();
                    }
                }
            }, new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean result) {
                    connected = result;
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean hasCustomContent(Bundle savedInstanceState) {
        // If this runs before initData, the restored map lets a recreated screen show the saved
        // results instead of pairing again. Anything other than a HashMap under this key is
        // ignored.
        if (savedInstanceState != null) {
            Serializable serializable = savedInstanceState.getSerializable("tyreInfoBeans");
            if (serializable instanceof HashMap) {
                tyreInfos = (HashMap<Integer, TyreInfoBean>) serializable;
            }
        }
        return super.hasCustomContent(savedInstanceState);
    }

    @Override
    protected void setupWidgets() {
        CarPanelLayout.applyLayout(contentView);

        carView = CarViewBean.getCarBean(contentView);
        carView.ivWarn.setVisibility(View.INVISIBLE);

        tyreViews = TyreInfoViewBean.getTyreInfoViewBeans(contentView);
        for (int i = 1; i < 5; i++) {
            if (i < carView.tyreImageViews.size() + 1)
            {
                tyreViews.get(i).contentView.setOnClickListener(this);
            }
        }

        titleView.setText(R.string.descri_pair_all);

        positionViews.put(2, findViewById(R.id.sysLF));
        positionViews.put(1, findViewById(R.id.sysRF));
        positionViews.put(4, findViewById(R.id.sysLR));
        positionViews.put(3, findViewById(R.id.sysRR));

        arrowLeftFront = contentView.findViewById(R.id.sysLF).findViewById(R.id.ivArrow);
        arrowRightFront = contentView.findViewById(R.id.sysRF).findViewById(R.id.ivArrow);
        arrowLeftRear = contentView.findViewById(R.id.sysLR).findViewById(R.id.ivArrow);
        arrowRightRear = contentView.findViewById(R.id.sysRR).findViewById(R.id.ivArrow);

        descViews.put(2, contentView.findViewById(R.id.sysLF).findViewById(R.id.tvDes));
        descViews.put(1, contentView.findViewById(R.id.sysRF).findViewById(R.id.tvDes));
        descViews.put(4, contentView.findViewById(R.id.sysLR).findViewById(R.id.tvDes));
        descViews.put(3, contentView.findViewById(R.id.sysRR).findViewById(R.id.tvDes));

        // In portrait the hints for the left-side slots use the right-pointing arrow and the
        // right-side slots use the left-pointing one.
        if (isPortrait()) {
            arrowLeftFront.setImageResource(R.drawable.icon_right_arrow_red);
            arrowLeftRear.setImageResource(R.drawable.icon_right_arrow_red);
            arrowRightFront.setImageResource(R.drawable.icon_left_arrow_red);
            arrowRightRear.setImageResource(R.drawable.icon_left_arrow_red);
        }

        // Deferred to the first pre-draw, when the views have real sizes. The listener removes
        // itself so it runs only once, and returning false cancels that draw pass so the next pass
        // uses the new sizes.
        contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                contentView.getViewTreeObserver().removeOnPreDrawListener(this);

                for (int i = 1; i < 5; i++) {
                    if (i < carView.tyreImageViews.size() + 1) {
                        adjustTextSizes(tyreViews.get(i));
                        Rect rcParent = new Rect();
                        getWindow().getDecorView().findViewById(android.R.id.content).getDrawingRect(rcParent);
                        int min = Math.min(Math.abs(rcParent.right), Math.abs(rcParent.bottom));
                        // Description text scales with the shorter side of the content area. For
                        // example, 1200 px gives 26*1200/600 = 52 px.
                        descViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_PX, 26 * min / 600);
                    }
                }
                return false;
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pair_all;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Blanking the slots first stops every slot animation through bindTyreView. Then the
        // request is cancelled, requestCancel is called on the service and the dialog is
        // dismissed.
        updateTyres(null);
        cancelPairTask();
        TyreService.getInstance().requestCancel(null);
        if (timeoutDialog != null) timeoutDialog.dismiss();
        AnimationHelper.releaseAnimations(carView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only non-null results are saved, so an unfinished pairing is not restored and starts
        // over after recreation.
        if (tyreInfos != null) {
            outState.putSerializable("tyreInfoBeans", tyreInfos);
        }
        super.onSaveInstanceState(outState);
    }
}
