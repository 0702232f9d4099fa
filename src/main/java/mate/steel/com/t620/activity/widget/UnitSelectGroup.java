/*
 * Builds a vertical list of selectable rows inside the given LinearLayout, one per string, each
 * with a label and an icon, with a thin divider between rows. A row shows as selected by making
 * only its icon visible. The rows share one click listener, and the parallel arrays let a caller
 * map the clicked view back to its index. adjustLayout sizes margins, row heights, text and icons
 * as fractions of the current screen size. Portrait uses a 768×1024 reference and landscape a
 * 1024×600 reference, so call it again whenever the configuration changes.
 */
package mate.steel.com.t620.activity.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mate.steel.com.t620.R;
import mate.steel.com.t620.appupdate.AppUpdateHelper;
import mate.steel.com.t620.utils.CommonUtils;

public class UnitSelectGroup {
    public LinearLayout container;
    public String[] items;
    /**
     * The three arrays run in parallel with items, so entry i of each belongs to the same inflated
     * row.
     */
    public View[] itemViews;
    public TextView[] itemLabels;
    public ImageView[] itemIcons;
    // 横屏时容器上边距的基准值（按600高度换算）
    int landscapeTopMargin;

    public UnitSelectGroup(LinearLayout container, String[] items, View.OnClickListener onClickListener) {
        Context context = container.getContext();
        container.setBackgroundResource(R.drawable.rectangle_solid_white_corner_5);
        container.setOrientation(LinearLayout.VERTICAL);

        this.items = items;
        this.container = container;

        // 绑定到具体组件
        itemViews = new View[items.length];
        itemLabels = new TextView[items.length];
        itemIcons = new ImageView[items.length];
        // Dividers sit between rows but not after the last one. Three items give the container
        // five children, so a child's index in the container is not its item index.
        for (int i = 0; i < items.length; i++) {
            View itemView = View.inflate(context, R.layout.layout_item_unit_select, null);
            itemViews[i] = itemView;
            // Every row gets the same listener, so the listener tells rows apart by comparing the
            // clicked view with itemViews.
            itemView.setOnClickListener(onClickListener);

            TextView label = itemView.findViewById(R.id.textV);
            itemLabels[i] = label;
            label.setText(this.items[i]);

            ImageView icon = itemView.findViewById(R.id.imageV);
            itemIcons[i] = icon;

            container.addView(itemView);
            // 添加分割线
            if (i != items.length - 1) {
                View dividerLine = new View(context);
                dividerLine.setBackgroundColor(0xFF696969);
                container.addView(dividerLine);

                // The divider spans the container's width and is half a dp tall.
                CommonUtils.setViewWidth(dividerLine, ViewGroup.LayoutParams.MATCH_PARENT);
                CommonUtils.setViewHeight(dividerLine, CommonUtils.dpToPx(0.5f));
            }
        }
    }

    /**
     * 选中文本与给定值相同的项
     */
    public void selectByText(String selectItem) {
        // A null argument matches a null item, because TextUtils.equals treats two nulls as equal.
        // With no match, the icons stay as they were. With duplicate texts, the last match wins,
        // because highlightIcon hides every icon first.
        for (int i = 0; i < items.length; i++) {
            if (TextUtils.equals(selectItem, items[i])) {
                highlightIcon(i);
            }
        }
    }

    public void setLandscapeTopMargin(int topMargin) {
        this.landscapeTopMargin = topMargin;
    }

    /**
     * 根据屏幕方向和尺寸调整布局
     */
    public void adjustLayout(Configuration configuration) {
        // The screen size is read at each call, so the sizes follow the current screen rather than
        // the size at construction.
        int screenWidth = CommonUtils.getScreenWidth();
        int screenHeight = CommonUtils.getScreenHeight();


        // There are two separate checks. If neither orientation test passes, no size is changed.
        if (AppUpdateHelper.isPortrait(configuration)) {
            // ######如果是PORTRAIT适配方案
            // 容器
            // 左
            int leftMargin = (int) (screenWidth * 73f / 768);
            int topMargin = (int) (screenHeight * 104f / 1024);


            CommonUtils.setMargins(container, leftMargin, topMargin, leftMargin,
                    0);
            // 条目
            for (int i = 0; i < itemViews.length; i++) {
                // 高度
                CommonUtils.setViewHeight(itemViews[i],
                        (int) (screenHeight * 78f / 1024));
                // 字段
                CommonUtils.setTextSizePx(itemLabels[i],
                        (int) (screenHeight * 22f / 1024));
                CommonUtils.setMargins(itemLabels[i],
                        (int) (screenWidth * 29f / 768), 0, 0, 0);
                // 图标
                int iconSize = (int) (screenHeight * 44f / 1024);
                CommonUtils.setViewHeight(itemIcons[i], iconSize);
                CommonUtils.setViewWidth(itemIcons[i], iconSize);
                CommonUtils.setMargins(itemIcons[i], 0, 0, (int) (screenWidth * 28f / 768), 0);
            }

        }
        if (AppUpdateHelper.isLandscape(configuration)) {
            // ######如果是LANDSCAPE适配方案

            // 容器
            // 左
            int leftMargin = (int) ((screenWidth * 200f) / 1024);
            // The top margin scales landscapeTopMargin against a height of 600, so setLandscapeTopMargin
            // must run before this call. At 0 there is no top margin; on a 1200 px tall screen a
            // value of 60 gives 120 px.
            int topMargin = (int) ((screenHeight * landscapeTopMargin) / 600f);
            CommonUtils.setMargins(container, leftMargin, topMargin, leftMargin, 0);

            // 条目
            for (int i = 0; i < itemViews.length; i++) {
                // 高度
                CommonUtils.setViewHeight(itemViews[i],
                        (int) (screenHeight * 78f / 600));
                // 字段
                CommonUtils.setTextSizePx(itemLabels[i],
                        (int) (screenHeight * 22f / 600));
                CommonUtils.setMargins(itemLabels[i],
                        (int) (screenWidth * 30f / 1024), 0, 0, 0);

                // 图标
                int iconSize = (int) (screenHeight * 44f / 600);
                CommonUtils.setViewHeight(itemIcons[i], iconSize);
                CommonUtils.setViewWidth(itemIcons[i], iconSize);
                CommonUtils.setMargins(itemIcons[i], 0,
                        0,
                        (int) (screenWidth * 28f / 1024), 0);
            }


        }
    }

    /**
     * 只显示选中项的图标，其余隐藏
     */
    public void highlightIcon(int index) {
        // INVISIBLE keeps each icon's space, so labels don't shift when the selection moves. An
        // index outside the array throws after every icon has already been hidden.
        for (ImageView icon : itemIcons) {
            icon.setVisibility(View.INVISIBLE);
        }
        itemIcons[index].setVisibility(View.VISIBLE);
    }
}
