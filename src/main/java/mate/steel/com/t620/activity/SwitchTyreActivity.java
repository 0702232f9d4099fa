/*
 * Lets the user pick two of the four tyre positions and asks TyreService to swap them, while each
 * position shows its pressure and temperature. Clicks on a tyre area go through onViewClicked into
 * selectTyre, which fills two alternating slots in selectedTyres and makes the chosen icons blink.
 * The swap button runs startSwitch, whose callback ends in finishSwitch: it redraws every tyre
 * through updateTyres and bindTyreView, then clears the slots. alreadySwitched records that the
 * last swap succeeded, so that redraw paints the swapped icons solid green until the next tyre
 * click starts a new selection. The chosen positions and that flag are written in
 * onSaveInstanceState, read back in hasCustomContent and applied again after the first layout.
 */
package mate.steel.com.t620.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.blankj.utilcode.util.ToastUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import mate.steel.com.t620.R;
import mate.steel.com.t620.bean.TyreInfoBean;
import mate.steel.com.t620.bean.view.CarViewBean;
import mate.steel.com.t620.bean.view.TyreInfoViewBean;
import mate.steel.com.t620.flags.NewTyresEvent;
import mate.steel.com.t620.flags.SettingInfoEvent;
import mate.steel.com.t620.model.Pair;
import mate.steel.com.t620.queue.Logger;
import mate.steel.com.t620.queue.ResultCallback;
import mate.steel.com.t620.queue.WriteRequest;
import mate.steel.com.t620.service2.TyreService;
import mate.steel.com.t620.ui.AnimationHelper;
import mate.steel.com.t620.ui.CarPanelLayout;
import mate.steel.com.t620.utils.ScreenUtils2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 调胎界面：选择两个轮胎位置，然后交换这两个位置的轮胎。
 */
public class SwitchTyreActivity extends BaseActivity  {
    /**
     * Car panel views, including tyreImageViews looked up by position 1 to 4 and the warning icon
     * that setupWidgets hides.
     */
    private CarViewBean carViewBean;
    /**
     * Pressure and temperature text views for each position, looked up by the same position
     * numbers 1 to 4 as the icons.
     */
    private HashMap<Integer, TyreInfoViewBean> tyreInfoViewBeans;

    /**
     * 选中的轮胎。key为选择槽位0或1，value为<轮胎位置，轮胎图标>。
     * 位置 1：右前轮、2：左前轮、3：右后轮、4：左后轮。
     */
    private HashMap<Integer, Pair<Integer, ImageView>> selectedTyres = new HashMap<>();

    /**
     * 记录选中了第几次的值，初始为0，第1次时值为0,余数为0,所以先放置在selectedTyres[0]，依次类推
     */
    private int selectCounter = 0;

    /**
     * True after a successful swap; it makes highlightSwitchedTyre paint the two swapped icons
     * green, and the next tyre click clears it together with the old selection.
     */
    private boolean alreadySwitched = false;
    /**
     * Positions read from the saved state; only initSelectedTyres uses them, to rebuild
     * selectedTyres after the screen is recreated.
     */
    private HashSet<Integer> selectedPositions;
    /**
     * Last swap request, kept so onDestroy can cancel it.
     */
    private WriteRequest switchRequest;
    private boolean switchPending = false;

    /**
     * Stops any blinking on the icon before setting the gray image, so the animation started by
     * refreshSelectedTyres no longer changes it; null icons are ignored.
     */
    private void resetTyreIcon(ImageView tyre) {
        if (tyre == null) {
            return;
        }

        AnimationHelper.stopAnimation(tyre);
        tyre.setImageResource(R.drawable.icon_carriage_wheel_normal_gray);
    }

    /**
     * Resets the icons of positions 1 to 4; does nothing while the car views are not bound.
     */
    private void resetAllTyreIcons() {
        for (int i = 1; i < 5; i++) {
            if ((carViewBean != null) && (carViewBean.tyreImageViews != null)) {
                resetTyreIcon(carViewBean.tyreImageViews.get(i));
            }
        }

    }

    private void cancelSwitchRequest() {
        if (switchRequest != null) {
            switchRequest.cancel();
        }
    }

    /**
     * Empties both slots and grays every icon; selectCounter is left as it is, so the next pick
     * goes to slot selectCounter % 2.
     */
    private void resetSelection() {
        selectedTyres.clear();

        resetAllTyreIcons();
    }

    /**
     * Needs both slots filled: slot 0 and slot 1 give the two positions passed to swapTyres. With
     * fewer, it only shows the prompt toast and sends nothing.
     */
    private void startSwitch() {
        switchPending = false;

        if (selectedTyres.size() == 2) {
            int p1 = selectedTyres.get(0).getFirst();
            int p2 = selectedTyres.get(1).getFirst();

            switchRequest = TyreService.getInstance().swapTyres(p1, p2, new ResultCallback<Boolean>() {
                @Override
                public void accept(Boolean success) {
                    // alreadySwitched is set before finishSwitch, so the redraw inside it finds
                    // the flag true and paints the two swapped icons green before the slots are
                    // cleared.
                    if (success) {
                        alreadySwitched = true;
                        switchPending = true;
                        ToastUtils.showShort(getString(R.string.descri_switch_success));
                        finishSwitch();
                    }else{
                        // On failure the blinking icons go back to gray; alreadySwitched keeps its
                        // earlier value.
                        resetAllTyreIcons();
                        finishSwitch();
                    }

                    Logger.log(">>>>>switch result = "+success);
                }
            });
        } else {

            ToastUtils.showShort(getString(R.string.strSelSwitchTyre));
        }
    }

    /**
     * Runs once, after the first layout pass. Restored positions fill slots 0 and 1 in the set's
     * iteration order; counter % 2 keeps the keys to 0 and 1. Blinking restarts only for a
     * selection that was not yet swapped; for a swapped one, the final updateTyres call lets
     * highlightSwitchedTyre paint the icons green instead.
     */
    private void initSelectedTyres() {
        if (selectedPositions != null) {
            Iterator<Integer> it = selectedPositions.iterator();
            if (it != null) {
                int counter = 0;
                while (it.hasNext()) {
                    int position = it.next();
                    selectedTyres.put(counter % 2, new Pair<>(position, carViewBean.tyreImageViews.get(position)));

                    counter++;
                }
            }

            if (!alreadySwitched) {
                refreshSelectedTyres();
            }
        }

        updateTyres(TyreService.getInstance().getTyres(),true);
    }

    /**
     * 如果当前处于显示"调胎成功"的状态，并且传入的图标控件就是选中的图标，则高亮显示此控件
     */
    private boolean highlightSwitchedTyre(ImageView tyreImage) {
        // Checks slot keys 0 up to size minus 1 and compares icon views, so a match means this
        // icon belongs to one of the two swapped positions; otherwise the icon is left unchanged
        // and false is returned.
        if (tyreImage != null && alreadySwitched) {
            for (int i = 0; i < selectedTyres.size(); i++) {
                Pair<Integer, ImageView> p = selectedTyres.get(i);
                if (p != null) {
                    if (tyreImage.equals(p.getSecond())) {
                        resetTyreIcon(tyreImage);
                        tyreImage.setImageResource(R.drawable.icon_carriage_wheel_cgange_green);

                        return true;
                    }
                }
            }

        }

        return false;
    }


    /**
     * Positions outside 1 to 4 are ignored. Picking a position already held in either slot does
     * nothing and does not advance the counter. Otherwise slot selectCounter % 2 is overwritten,
     * so picks alternate and a third pick replaces the oldest: picking 1, 2, then 3 leaves slot 0
     * = 3 and slot 1 = 2, with the icon of 1 reset to gray.
     */
    private void selectTyre(int position) {
        if (position > 0 && position < 5) {
            boolean alreadyExists = false;

            //如果点选的是已经选中的2个图标的任意一个，则不执行
            for (int i = 0; i < 2; i++) {
                Pair<Integer, ImageView> p = selectedTyres.get(i);
                if (p != null) {
                    if (position == p.getFirst()) {
                        alreadyExists = true;
                    }
                }

            }

            if(alreadyExists){
                return;
            }

            int key = selectCounter % 2;
            Pair<Integer, ImageView> p = selectedTyres.get(key);
            if (p != null) {
                resetTyreIcon(p.getSecond());
            }

            selectedTyres.put(key, new Pair<>(position, carViewBean.tyreImageViews.get(position)));

            // Restarts the blinking of both slotted icons, not only the new one.
            refreshSelectedTyres();
            selectCounter++;
        }
    }

    /**
     * The redraw runs before the slots are cleared because highlightSwitchedTyre needs them to
     * find the swapped icons.
     */
    private void finishSwitch() {
        //更新轮胎指示器值
        updateTyres(TyreService.getInstance().getTyres(),true);
        switchPending = false;
        //完成后清空选中位置
        selectedTyres.clear();
    }

    /**
     * Each filled slot's icon is stopped and reset to gray first, so every call starts the blink
     * from the gray image.
     */
    private void refreshSelectedTyres() {
        for (int i = 0; i < 2; i++) {
            Pair<Integer, ImageView> p = selectedTyres.get(i);
            if (p != null) {
                //先恢复默认图标
                resetTyreIcon(p.getSecond());
                //再执行闪烁
                AnimationHelper.animateTyreIcon(p.getSecond(),
                        R.drawable.icon_carriage_wheel_cgange_green,
                        R.drawable.icon_carriage_wheel_normal_gray);

            }
        }
    }

    /**
     * 调整文字大小，使其尽量填满指定的不规则图形（指压力、温度值下面的块）
     */
    private void fitTextSizes(TyreInfoViewBean tyreView) {
        // All sizes come from getHeight and getWidth, which are 0 before layout; that is why this
        // runs from a pre-draw listener and after each binding.
        if (tyreView != null) {
            int screenWidth = ScreenUtils2.getScreenWidth();
            int threshold = (ScreenUtils2.isLandscape() ? 300 : 512);

            // Integer division: a 1080-pixel-wide portrait screen gives 1080 / 512 = 2, so the
            // side description is sized 2 px above the temperature block's height.
            float coefficient = (screenWidth*1)/threshold;
            tyreView.tvOtherDes.setTextSize(TypedValue.COMPLEX_UNIT_PX,((View)(tyreView.tvTpValue.getParent())).getHeight()+coefficient);

            String pressureStr = tyreView.tvAirValue.getText().toString();

            int constraintHeight = ((View)(tyreView.tvAirValue.getParent())).getHeight();

            /**
             * 压力、或温度值为"_ _"，表示未设置或未知/无信号，所以这2个指标的值不应该占满空间
             */
            if("_ _".equals(tyreView.tvAirValue.getText())){
                // The placeholder gets 8 px less than the block height, so it does not fill the
                // block.
                constraintHeight=constraintHeight- 8;
            }

            /**
             * 如果文字长度>=4则需要特殊处理，根据显示的长度动态计算文字大小
             */
            if (pressureStr.length() > 3) {
                //按照当前文字大小计算其占用的像素值
                int originalLen = (int)tyreView.tvAirValue.getPaint().measureText(pressureStr);

                /**
                 * 如果文字长度>=空间宽度，表示字符太长，放不下，需要缩小
                 */
                if(originalLen >= (tyreView.tvAirValue.getWidth())){
                    // Text wider than the view is shrunk to three times the block height divided
                    // by its length; for example a 60 px block and "12.50" give 60 * 3 / 5 = 36
                    // px. The width is measured with the paint's current size, so the outcome
                    // depends on the size left by the previous call.
                    tyreView.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, constraintHeight*3 / pressureStr.length());
                }else{
                    tyreView.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, constraintHeight);
                }
            } else {
                // Texts of up to three characters always get the full block height.
                tyreView.tvAirValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, constraintHeight);
            }

            // Each unit label is sized to its own height.
            tyreView.tvAirUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX,tyreView.tvAirUnit.getHeight());

            tyreView.tvTpUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX,tyreView.tvTpUnit.getHeight());

            int tpConstraintHeight = ((View)(tyreView.tvTpValue.getParent())).getHeight();

            /**
             * 压力、或温度值为"_ _"，表示未设置或未知/无信号，所以这2个指标的值不应该占满空间
             */
            if("_ _".equals(tyreView.tvTpValue.getText())){
                tpConstraintHeight=tpConstraintHeight- 8;
            }

            tyreView.tvTpValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tpConstraintHeight);
        }
    }

    /**
     * First restores visibility, units and the cleared side text, because the same views are bound
     * again on every refresh and an earlier state, such as a hidden value, must not carry over.
     */
    private void bindTyreView(final TyreInfoBean t, TyreInfoViewBean viewBean, ImageView img, boolean selectionMode) {
        viewBean.tvOtherDes.setText(null);

        viewBean.tvAirUnit.setVisibility(View.VISIBLE);
        viewBean.tvAirValue.setVisibility(View.VISIBLE);
        viewBean.tvTpUnit.setVisibility(View.VISIBLE);
        viewBean.tvTpValue.setVisibility(View.VISIBLE);

        viewBean.tvAirUnit.setText(TyreService.getInstance().getAirUnit());
        viewBean.tvTpUnit.setText(TyreService.getInstance().getTempUnit());

        // A tyre with data and no clear mask shows its formatted values in normal colors. When the
        // tyre is abnormal, pressure turns red if any of the listed flags is set, and temperature
        // turns red only when isTpAbnormal is.
        if ((t != null) && (!t.isClearMask())) {
            viewBean.tvAirValue.setText(TyreService.getInstance().formatAirValue(t));
            viewBean.tvTpValue.setText(TyreService.getInstance().formatTemperatureOf(t));
            viewBean.tvAirValue.setTextColor(ContextCompat.getColor(this, R.color.color_ffffff));
            viewBean.tvTpValue.setTextColor(ContextCompat.getColor(this, R.color.color_c9c9c9));

            if (t.isAbnormal()) {
                if (t.isFastLeak() ||
                        t.isHightAp() ||
                        t.isLowAp() ||
                        t.isSlowLeak() ||
                        t.isTyreLongInvalid() ||
                        t.isLowPower()) {

                    viewBean.tvAirValue.setTextColor(ContextCompat.getColor(this, R.color.color_e60012));
                }

                if (t.isTpAbnormal()) {
                    viewBean.tvTpValue.setTextColor(ContextCompat.getColor(this, R.color.color_e60012));
                }

                /** 长期丢失信号*/
                if (t.isTyreLongInvalid()) {

                    // The lost-signal check comes before low power, so a tyre with both flags
                    // shows "- -"; either case hides both units and the temperature and keeps only
                    // the pressure field with its marker text.
                    viewBean.tvAirUnit.setVisibility(View.INVISIBLE);
                    viewBean.tvAirValue.setVisibility(View.VISIBLE);
                    viewBean.tvAirValue.setText("- -");

                    viewBean.tvTpUnit.setVisibility(View.INVISIBLE);
                    viewBean.tvTpValue.setVisibility(View.INVISIBLE);

                }
                /** 电量低*/
                else if (t.isLowPower()) {

                    viewBean.tvAirUnit.setVisibility(View.INVISIBLE);
                    viewBean.tvAirValue.setVisibility(View.VISIBLE);
                    viewBean.tvAirValue.setText("LO");

                    viewBean.tvTpUnit.setVisibility(View.INVISIBLE);
                    viewBean.tvTpValue.setVisibility(View.INVISIBLE);

                }

            }

        } else {
            // With no data or a clear mask, selection mode shows the "_ _" placeholder, which
            // fitTextSizes shrinks; otherwise all four fields are hidden.
            if(selectionMode){
                viewBean.tvAirValue.setText("_ _");
                viewBean.tvTpValue.setText("_ _");
            }else {
                viewBean.tvAirUnit.setVisibility(View.INVISIBLE);
                viewBean.tvAirValue.setVisibility(View.INVISIBLE);
                viewBean.tvTpUnit.setVisibility(View.INVISIBLE);
                viewBean.tvTpValue.setVisibility(View.INVISIBLE);
            }
        }

        // Sizes are fitted again after the text changes, since the shrink rule depends on the text
        // length.
        fitTextSizes(viewBean);

        highlightSwitchedTyre(img);
    }

    /**
     * 在界面初始化或者调胎完成后调用此函数，刷新各轮胎的显示
     */
    private void updateTyres(HashMap<Integer, TyreInfoBean> tyresMap,boolean selectionMode) {
        // A null map is treated as empty, so every position takes the no-data branch of
        // bindTyreView.
        if (tyresMap == null) {
            tyresMap = new HashMap<Integer, TyreInfoBean>();
        }

        for (int i = 1; i < 5; i++) {
            // Binds only positions that have an icon, up to four.
            if (i < carViewBean.tyreImageViews.size() + 1) {
                TyreInfoBean t = tyresMap.get(i);
                TyreInfoViewBean viewBean = tyreInfoViewBeans.get(i);
                ImageView img = carViewBean.tyreImageViews.get(i);
                bindTyreView(t, viewBean, img,selectionMode);

                if (t != null) {

                    if (t.isAbnormal()) {
                    }

                }
            }
        }
    }

    @Override
    protected void onViewClicked(View v) {
        // Maps each tyre view to its position number: right front 1, left front 2, right rear 3,
        // left rear 4. The swap button leaves index at -1, so it never selects a tyre.
        int index = -1;

        if (v.getId() == R.id.tyreLF) {
            index = 2;
        } else if (v.getId() == R.id.tyreLR) {
            index = 4;
        } else if (v.getId() == R.id.tyreRF) {
            index = 1;
        } else if (v.getId() == R.id.tyreRR) {
            index = 3;
        } else if (v.getId() == R.id.btnSetting) {
            startSwitch();
        }

        if (index != -1) {
            // The first tyre click after a successful swap drops the green highlight and the old
            // pair before taking the new pick.
            if (alreadySwitched) {
                alreadySwitched = false;
                resetSelection();
            }
            selectTyre(index);
        }
    }

    @Override
    protected void initData() {
        // Waits for the first pre-draw so the views have sizes. The listener removes itself so it
        // runs only once, and returning false cancels that drawing pass.
        this.contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                SwitchTyreActivity.this.contentView.getViewTreeObserver().removeOnPreDrawListener(this);

                initSelectedTyres();
                return false;
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ListenterReciverNewTyresEvent(NewTyresEvent ev) {
        if (ev == null) {
            return;
        }

        if(switchPending){

        }
    }

    @Override
    protected boolean hasCustomContent(Bundle savedInstanceState) {
        // Registers for bus events only once. The saved keys "positions" and "alredySwitch" must
        // match the ones written in onSaveInstanceState.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (savedInstanceState != null) {
            Serializable data = savedInstanceState.getSerializable("positions");
            if (data instanceof HashSet) {
                selectedPositions = (HashSet) data;
            }

            alreadySwitched = savedInstanceState.getBoolean("alredySwitch");
        }

        return super.hasCustomContent(savedInstanceState);
    }

    @Override
    protected void setupWidgets() {
        CarPanelLayout.applyLayout(this.contentView);
        carViewBean = CarViewBean.getCarBean(this.contentView);
        carViewBean.ivWarn.setVisibility(View.INVISIBLE);

        tyreInfoViewBeans = TyreInfoViewBean.getTyreInfoViewBeans(this.contentView);
        // Only tyre areas that have an icon get the click listener.
        for (int i = 1; i < 5; i++) {
            /**设置轮胎区域点击事件*/
            if (i < carViewBean.tyreImageViews.size() + 1) {
                tyreInfoViewBeans.get(i).contentView.setOnClickListener(this);
            }
        }

        titleView.setText(R.string.descri_switch_tryes);

        settingIcon.setImageResource(R.drawable.icon_exchange_white);
        // Clicks on the setting button go to onViewClicked, where the id btnSetting starts the
        // swap.
        settingButton.setOnClickListener(SwitchTyreActivity.this);
        settingButton.setVisibility(View.VISIBLE);

        //布局完成后再根据控件尺寸调整文字大小
        this.contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                SwitchTyreActivity.this.contentView.getViewTreeObserver().removeOnPreDrawListener(this);

                for (int i = 1; i < 5 && i < carViewBean.tyreImageViews.size() + 1; i++) {
                    fitTextSizes(tyreInfoViewBeans.get(i));
                }
                return false;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_switch_tyre;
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
        // Cancels any unfinished swap request and stops any blinking icons.
        cancelSwitchRequest();
        resetAllTyreIcons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only positions, because the icon views in the slots belong to this instance;
        // initSelectedTyres looks the icons up again from the positions.
        HashSet<Integer> selectedPositions = new HashSet<>();
        for(int i=0;i<selectedTyres.size();i++){
            Pair<Integer, ImageView> p = selectedTyres.get(i);
            if(p!=null){
                selectedPositions.add(p.getFirst());
            }
        }

        outState.putSerializable("positions", selectedPositions);
        outState.putBoolean("alredySwitch", alreadySwitched);
        super.onSaveInstanceState(outState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReciverSettingInfo(SettingInfoEvent ev) {
    }


}
