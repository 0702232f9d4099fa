/*
 * Lets the user pick one of four tyre positions and pair a tyre sensor to it, showing pressure and
 * temperature for each position. A click on a tyre view maps to a position from 1 to 4, cancels
 * any pending request, redraws the cached tyres and sends a pairing request through TyreService.
 * That request reports back through three callbacks: the result, whether pairing started, and
 * whether it timed out. The tyreInfos cache, pairingPosition and the selectable flag are shared by
 * these callbacks and saved in the bundle. hasCustomContent restores them, and initData resumes a
 * pairing that was in progress.
 */
package mate.steel.com.t620.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.HashMap;

import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.view.CarViewBean;
import mate.steel.com.t620.bean.view.TyreInfoViewBean;
import mate.steel.com.t620.flags.AutoFinishEvent;
import mate.steel.com.t620.flags.ToggleFlag;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.queue.WriteRequest;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.AnimationHelper;
import mate.steel.com.t620.ui.CarPanelLayout;
import mate.steel.com.t620.ui.h.MessageDialog;
import mate.steel.com.t620.utils.ScreenUtils2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * PairWithPositionActivity:
 * 胎压配对
 */
public class PairWithPositionActivity extends BaseActivity {

    /**
     * Cache of paired tyres keyed by position; refreshTyres reads keys 1 to 4, and updateTyreInfo
     * keeps each sensor id under a single key.
     */
    private HashMap<Integer, TyreInfoBean> tyreInfos = new HashMap<>();

    /**
     * Stays -1 unless the start callback has confirmed a pairing; set back to -1 when a new
     * request is sent and when a result arrives.
     */
    private int pairingPosition = -1;
    /**
     * Handle of the latest pairing request, cancelled before a new click, on a false ToggleFlag
     * and in onDestroy.
     */
    private WriteRequest pendingRequest;

    /**
     * Created on the first timeout and reused after that.
     */
    private MessageDialog timeoutDialog;
    /**
     * False from a confirmed pairing start until its result arrives; isAutoFinishEnabled returns
     * it, so auto finish is off while pairing.
     */
    private boolean selectable = true;

    private CarViewBean carView;
    private HashMap<Integer, TyreInfoViewBean> tyreViewBeans;

    /**
     * 取消等待配对结果
     */
    private void cancelPendingRequest() {
        // Null until the first request has been sent.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
    }

    /**
     * 发送胎位配对请求
     *
     * @param position 胎位
     */
    private void startPairing(final int position) {
        if (position == -1) return;

        // The position is only recorded once the start callback reports true.
        pairingPosition = -1;

        pendingRequest = TyreService.getInstance()
                .requestTyreById(position, new ResultCallback<TyreInfoBean>() {
                    @Override
                    public void accept(TyreInfoBean tyreInfo) {
                        // A result re-enables selection and restarts the auto finish timer that
                        // was cancelled when pairing started.
                        selectable = true;
                        restartAutoFinishTimer();

                        pairingPosition = -1;
                        updateTyreInfo(tyreInfo);
                    }
                }, new ResultCallback<Boolean>() {
                    @Override
                    public void accept(Boolean started) {
                        // Only a confirmed start locks selection and makes the chosen tyre icon
                        // switch between the green and gray drawables; bindTyreView stops that
                        // animation on the next redraw.
                        if (started) {
                            cancelAutoFinish();
                            selectable = false;

                            pairingPosition = position;
                            AnimationHelper.animateTyreIcon(carView.tyreImageViews.get(position),
                                    R.drawable.icon_carriage_wheel_cgange_green,
                                    R.drawable.icon_carriage_wheel_normal_gray);
                        }
                    }
                }, new ResultCallback<Boolean>() {
                    @Override
                    public void accept(Boolean timedOut) {
                        // A false timeout flag is ignored.
                        if (timedOut) showTimeoutDialog();
                    }
                });
    }

    /**
     * 显示超时提示框
     */
    private void showTimeoutDialog() {
        if (timeoutDialog == null) {
            (timeoutDialog = new MessageDialog(this) {
                // Hides the bottom area, so tapping the text is the way to leave: it posts
                // AutoFinishEvent and then finishes this activity.
                @Override
                protected void onViewsBound() {
                    setBottomVisible(false);
                    contentText.setText(R.string.descri_pair_timeout);
                    contentText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new AutoFinishEvent());
                            PairWithPositionActivity.this.finish();
                        }
                    });
                }
            }).setCanceledOnTouchOutside(false);
            timeoutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back key down acts like the text tap; returning false lets the dialog still
                    // handle the key itself.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        EventBus.getDefault().post(new AutoFinishEvent());
                        PairWithPositionActivity.this.finish();
                    }
                    return false;
                }
            });
        }
        // Guard so repeated timeouts do not call show on a dialog that is already visible.
        if (!timeoutDialog.isShowing()) timeoutDialog.show();
    }

    @Override
    protected boolean isAutoFinishEnabled() {
        return selectable;
    }

    @Override
    protected void onViewClicked(View v) {
        // View ids map to positions as RF 1, LF 2, RR 3, LR 4; any other id leaves -1 and the
        // click is ignored.
        int pos = -1;
        switch (v.getId()) {
            case R.id.tyreLF:
                pos = 2;
                break;
            case R.id.tyreLR:
                pos = 4;
                break;
            case R.id.tyreRF:
                pos = 1;
                break;
            case R.id.tyreRR:
                pos = 3;
                break;
        }

        if (pos != -1) {
            // Cancels the old request and redraws from the cache, which stops the previous tyre's
            // animation, before pairing the new position.
            cancelPendingRequest();
            refreshTyres(tyreInfos);
            startPairing(pos);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pair_position;
    }

    @Override
    protected void initData() {
        refreshTyres(tyreInfos);
        //空闲状态刷新胎位图标
        if (tyreInfos.size() > 0 || pairingPosition != -1) {
            // pairingPosition is only above 0 here when restored from a bundle saved mid-pairing,
            // so the request is sent again; with cached tyres and no pairing, the refresh above is
            // enough.
            if (pairingPosition > 0) startPairing(pairingPosition);
        } else {
            resetTyreIcons();
        }
    }

    /**
     * 重置胎压图标
     */
    private void resetTyreIcons() {
        // Positions 1 to 4 inclusive.
        for (int i = 1; i < 5; i++) {
            AnimationHelper.animateTyreIcon(carView.tyreImageViews.get(i),
                    R.drawable.icon_carriage_wheel_normal_gray,
                    R.drawable.icon_carriage_wheel_normal_small_gray);
        }
    }

    @Override
    protected boolean hasCustomContent(Bundle savedInstances) {
        // EventBus throws when the same subscriber registers twice, hence the check; onDestroy
        // unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (savedInstances != null) {
            // getInt gives 0 if the key is missing, which initData's greater-than-zero check
            // treats as no pairing.
            pairingPosition = savedInstances.getInt("pairingPosition");

            Serializable serializable = savedInstances.getSerializable("tyreInfoCollection");
            // Also skips null, because onSaveInstanceState stores the map only when it is
            // non-empty.
            if (serializable instanceof HashMap) {
                //noinspection unchecked
                HashMap<Integer, TyreInfoBean> collection = (HashMap<Integer, TyreInfoBean>) serializable;
                tyreInfos.putAll(collection);
            }
        }

        return super.hasCustomContent(savedInstances);
    }

    @Override
    protected void setupWidgets() {
        CarPanelLayout.applyLayout(contentView);

        carView = CarViewBean.getCarBean(contentView);
        carView.ivWarn.setVisibility(View.INVISIBLE);

        tyreViewBeans = TyreInfoViewBean.getTyreInfoViewBeans(contentView);
        // Text sizes come from measured view heights, so sizing waits for the first pre-draw; the
        // listener removes itself to run once, and returning false cancels that frame's draw.
        contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                contentView.getViewTreeObserver().removeOnPreDrawListener(this);

                // Bounded by the number of tyre images as well, so a layout with fewer images only
                // wires those positions.
                for (int i = 1; i < 5 && i < carView.tyreImageViews.size() + 1; i++) {
                    tyreViewBeans.get(i).contentView.setOnClickListener(PairWithPositionActivity.this);
                    resizeTexts(tyreViewBeans.get(i));
                }
                titleView.setText(R.string.descri_tyre_pair);
                return false;
            }
        });
    }

    /**
     * 调整胎数据文本大小
     *
     * @param tyreView
     */
    private void resizeTexts(TyreInfoViewBean tyreView) {
        if (null == tyreView) return;

        Rect outR = new Rect();
        getWindow().getDecorView().findViewById(android.R.id.content).getDrawingRect(outR);

        //计算(竖屏)出图片的缩放比
        float correction = ScreenUtils2.getScreenWidth()
                * 1 / (ScreenUtils2.isLandscape() ? 300
                : 512);

        // Sizes are in pixels. Portrait adds screen width / 512, so 1024 px adds 2 px; landscape
        // divides by 300.
        tyreView.tvOtherDes.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ((View) tyreView.tvTpValue.getParent()).getHeight()
                        + correction
        );

        String airValue = tyreView.tvAirValue.getText().toString();

        //超过三位时按宽度调整字号
        int len = airValue.length();
        // Example: a 5-character value wider than its view, with a parent 60 px high, gets 3 * 60
        // / 5 = 36 px; otherwise it takes the full parent height of 60 px.
        if (len > 3) {
            int width = (int) tyreView.tvAirValue.getPaint().measureText(airValue);

            if (width >= tyreView.tvAirValue.getWidth()) {
                tyreView.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        3 * ((View) tyreView.tvAirValue.getParent()).getHeight() / len);
            } else {
                tyreView.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ((View) tyreView.tvAirValue.getParent()).getHeight());
            }

        } else {
            tyreView.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ((View) tyreView.tvAirValue.getParent()).getHeight());
        }

        // Unit labels are sized to their own measured height.
        tyreView.tvAirUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                tyreView.tvAirUnit.getHeight());

        tyreView.tvTpUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                tyreView.tvTpUnit.getHeight());

        tyreView.tvTpValue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ((View) tyreView.tvTpValue.getParent()).getHeight());
    }

    /**
     * 绑定胎压数据到界面
     *
     * @param tyreInfo  胎压数据
     * @param tyreView  界面对象
     * @param tyreImage 图标，用于改变Level状态大小图标
     */
    private void bindTyreView(@Nullable TyreInfoBean tyreInfo,
                              TyreInfoViewBean tyreView,
                              ImageView tyreImage) {
        // Stops any pairing animation so the static image set below stays in place.
        AnimationHelper.stopAnimation(tyreImage);

        // Cleared first so the description text only appears for an empty position.
        tyreView.tvOtherDes.setText(null);
        tyreView.tvOtherDes.setTextColor(ContextCompat.getColor(this, R.color.color_c3c2c2));

        // Unit labels are set even when hidden, so they are ready once data arrives.
        tyreView.tvAirUnit.setText(TyreService.getInstance().getAirUnit());
        tyreView.tvTpUnit.setText(TyreService.getInstance().getTempUnit());

        // With data, values and units are shown and the icon turns green; without data they are
        // hidden, the position's tyreDes is shown and the icon is gray.
        if (tyreInfo != null) {
            tyreView.tvAirValue.setText(TyreService.getInstance().formatAirValue(tyreInfo));
            tyreView.tvTpValue.setText(TyreService.getInstance().formatTemperatureOf(tyreInfo));

            tyreView.tvAirUnit.setVisibility(View.VISIBLE);
            tyreView.tvAirValue.setVisibility(View.VISIBLE);
            tyreView.tvTpUnit.setVisibility(View.VISIBLE);
            tyreView.tvTpValue.setVisibility(View.VISIBLE);

            tyreView.tvAirValue.setTextColor(ContextCompat.getColor(this, R.color.color_ffffff));
            tyreView.tvTpValue.setTextColor(ContextCompat.getColor(this, R.color.color_c9c9c9));
            tyreImage.setImageResource(R.drawable.icon_carriage_wheel_cgange_green);

        } else {
            tyreView.tvAirUnit.setVisibility(View.INVISIBLE);
            tyreView.tvAirValue.setVisibility(View.INVISIBLE);
            tyreView.tvTpUnit.setVisibility(View.INVISIBLE);
            tyreView.tvTpValue.setVisibility(View.INVISIBLE);

            tyreView.tvOtherDes.setText(tyreView.tyreDes);

            tyreImage.setImageResource(R.drawable.icon_carriage_wheel_normal_gray);
        }

        // 根据胎压文字长度调整字体大小
        resizeTexts(tyreView);
    }

    /**
     * 设置胎压数据到界面
     *
     * @param tyreInfos 胎压数据
     */
    private void refreshTyres(HashMap<Integer, TyreInfoBean> tyreInfos) {
        // A null map is treated as empty, so every position is drawn without data.
        HashMap<Integer, TyreInfoBean> tyres = tyreInfos == null ? new HashMap<Integer, TyreInfoBean>() : tyreInfos;
        for (int i = 1; i < 5; i++) {
            // Skips positions that have no tyre image view.
            if (i < carView.tyreImageViews.size() + 1) {
                TyreInfoBean tyreInfo = tyres.get(i);

                bindTyreView(tyreInfo, tyreViewBeans.get(i), carView.tyreImageViews.get(i));
                if (tyreInfo != null) {
                    tyreInfo.isAbnormal();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void listenterConnect(ToggleFlag event) {
        // A false flag cancels the pending request and redraws from the cache, which stops any
        // pairing animation.
        if (event != null && !event.getFlag()) {
            cancelPendingRequest();
            refreshTyres(tyreInfos);
        }
    }

    private void updateTyreInfo(@Nullable TyreInfoBean t) {
        if (t != null) {
            // Drops any cached entry with the same sensor id under keys 0 to 4. For example, a
            // sensor cached at 2 and now paired at 3 is removed from 2 and stored at 3, so it is
            // not shown twice.
            for (int i = 0; i < 5; i++) {
                TyreInfoBean cacheBean = tyreInfos.get(i);
                if (cacheBean != null && cacheBean.getSensorId().equals(t.getSensorId()))
                    tyreInfos.remove(i);
            }

            // Keyed by the position the bean reports, not by pairingPosition.
            tyreInfos.put(t.getPosition(), t);
            refreshTyres(tyreInfos);
        } else {
            // A null result only redraws the existing cache.
            refreshTyres(tyreInfos);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // After unregistering, cancels the request and redraws so the animations stop. It then
        // asks the service to cancel, dismisses the dialog and releases the car view's animations.
        cancelPendingRequest();
        refreshTyres(tyreInfos);
        TyreService.getInstance().requestCancel(null);
        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
        }
        AnimationHelper.releaseAnimations(carView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The map is only saved when non-empty; the position is always saved, including -1.
        if (tyreInfos.size() > 0) outState.putSerializable("tyreInfoCollection", tyreInfos);
        outState.putInt("pairingPosition", pairingPosition);
        super.onSaveInstanceState(outState);
    }
}
