/*
 * Centred dialog over one shared layout with a title, content text, tip and an optional bottom
 * button bar; subclasses fill it in onViewsBound. bindViews scales every text size to the screen
 * height. getWindowHeight, called right after during creation, sizes the window from a fixed part
 * per orientation plus a rough count of wrapped content lines. Content text and bottom visibility
 * must therefore be set in onViewsBound, or before the first show, to affect the height.
 */
package mate.steel.com.t620.ui.h;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ScreenUtils;

import mate.steel.com.t620.R;
import mate.steel.com.t620.utils.CommonUtils;

/**
 * 一层主要显示内容, 下部分主要有两个按钮
 */
public abstract class MessageDialog extends CenterDialog {

    public TextView contentText;
    public TextView titleText;
    public View lineView;
    public TextView tipText;
    public View contentPanel;
    private View divider;
    public View bottomPanel;
    public TextView leftText;
    public TextView rightText;
    public TextView titleTipText;

    private boolean bottomVisible;

    public MessageDialog(Context context) {
        super(context);
    }

    /**
     * Estimates wrapped lines by treating every character as one text-size wide. For each
     * newline-separated line, the width in px is length × text size, divided by the window width
     * and rounded up. With text size 37 and width 510, a 30-character line gives 1110 px, which is
     * 2 full lines plus 90 px, so 3 lines. Empty content or empty lines add 0.
     */
    private int calculateLineCount() {
        String content = contentText.getText().toString();
        int totalLineCount = 0;
        if (!TextUtils.isEmpty(content)) {
            String[] contentLines = content.split("\n");
            int textSize = (int) contentText.getTextSize();

            int lineWidth = getWindowWidth();
            for (int i = 0; i < contentLines.length; i++) {
                String line = contentLines[i];
                int lineLength = line.length();
                int aLineTotalLength = lineLength * textSize;

                totalLineCount += aLineTotalLength / lineWidth;
                totalLineCount += (aLineTotalLength % lineWidth > 0 ? 1 : 0);
            }
        }

        return totalLineCount;
    }

    @Override
    protected int getWindowHeight() {
        int totalLineCount = calculateLineCount();

        float windowHeight = 0f;

        // 固定的值
        if (ScreenUtils.isLandscape()) {
            if (!bottomVisible) {
                // Landscape on a 600-high screen gives 145 px without the bottom bar, plus the tip
                // text size.
                windowHeight = ScreenUtils.getScreenHeight() * 145f / 600f + tipText.getTextSize();
            } else {
                // Integer arithmetic: on a 600-high screen this gives 220 px plus the tip text
                // size.
                windowHeight = ScreenUtils.getScreenHeight() * 110 / 300 + tipText.getTextSize();
            }
        } else {
            if (!bottomVisible) {
                windowHeight = ScreenUtils.getScreenHeight() * 145f / 1024f + tipText.getTextSize();
            } else {
                windowHeight = ScreenUtils.getScreenHeight() * 110 / 512 + tipText.getTextSize();
            }
        }
        // The fixed height holds one line of content; each wrapped line beyond it adds a line.
        if (totalLineCount > 1) {
            windowHeight += (totalLineCount - 1) * contentText.getLineHeight();
        }

        return (int)windowHeight;
    }

    @Override
    protected int getWindowWidth() {
        // Integer arithmetic: a 1024-wide landscape screen gives 510 px and a 768-wide portrait
        // screen 600 px. This width is also the divisor in calculateLineCount.
        return ScreenUtils.isLandscape() ? ScreenUtils.getScreenWidth() * 255 / 512 : ScreenUtils.getScreenWidth() * 300 / 384;
    }

    @Override
    protected void bindViews(View view) {
        contentText = view.findViewById(R.id.textVContent);
        divider = view.findViewById(R.id.horizontalDivider);
        bottomPanel = view.findViewById(R.id.linearLBottom);
        leftText = view.findViewById(R.id.textVLeft);
        rightText = view.findViewById(R.id.textVRight);
        lineView = view.findViewById(R.id.tvLine); // 中间的分割线
        tipText = view.findViewById(R.id.tvTip);
        contentPanel = view.findViewById(R.id.panelContent);
        titleText = view.findViewById(R.id.tvTitle);
        titleTipText = view.findViewById(R.id.tvTitleTip);
        // The cast needs tvTitleTip's parent to use margin params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleTipText.getLayoutParams();

        // 现在有横版和竖版
        if (ScreenUtils.isLandscape()) {
            {
                // Sizes are pixels scaled to the screen height. On a 600-high landscape screen,
                // content and title are 37 px, title tip 26, buttons 29 and tip 22.
                int textSize = (int) (ScreenUtils.getScreenHeight() * 37f / 600f);
                CommonUtils.setTextSizePx(contentText, textSize);
            }

            {
                int textSize = (int) (ScreenUtils.getScreenHeight() * 37f / 600f);
                CommonUtils.setTextSizePx(titleText, textSize);
            }

            {
                int textSize = (int) (ScreenUtils.getScreenHeight() * 26f / 600f);
                CommonUtils.setTextSizePx(titleTipText, textSize);
            }

            {
                int textSize = (int) (ScreenUtils.getScreenHeight() * 29f / 600f);
                CommonUtils.setTextSizePx(leftText, textSize);
            }

            {
                int textSize = (int) (ScreenUtils.getScreenHeight() * 29f / 600f);
                CommonUtils.setTextSizePx(rightText, textSize);
            }

            {
                int textSize = (int) (ScreenUtils.getScreenHeight() * 22f / 600f);
                CommonUtils.setTextSizePx(tipText, textSize);
            }

            params.topMargin = (int) (ScreenUtils.getScreenHeight() * 15f / 600f);
        } else {
            {
                // Portrait uses the same scheme over 1024, with a smaller tip ratio: a 1024-high
                // screen gives 37, 37, 26, 29, 29 and 19 px.
                int textSize = (int) (ScreenUtils.getScreenHeight() * 37f / 1024f);
                CommonUtils.setTextSizePx(contentText, textSize);
            }

            {
                int textSize = (int) (ScreenUtils.getScreenHeight() * 37f / 1024f);
                CommonUtils.setTextSizePx(titleText, textSize);
            }

            {
                int textSize = (int) (ScreenUtils.getScreenHeight() * 26f / 1024f);
                CommonUtils.setTextSizePx(titleTipText, textSize);
            }

            {
                int textSize = (int) (ScreenUtils.getScreenHeight() * 29f / 1024f);
                CommonUtils.setTextSizePx(leftText, textSize);
            }

            {
                int textSize = (int) (ScreenUtils.getScreenHeight() * 29f / 1024f);
                CommonUtils.setTextSizePx(rightText, textSize);
            }

            {
                int textSize = (int) (ScreenUtils.getScreenHeight() * 19f / 1024f);
                CommonUtils.setTextSizePx(tipText, textSize);
            }
            params.topMargin = (int) (ScreenUtils.getScreenHeight() * 15f / 1024f);
        }

        titleTipText.setLayoutParams(params);
        // This runs last, after the text sizes are set and before getWindowHeight, so a subclass
        // can set content here and have its lines counted.
        onViewsBound();
    }
    /**
     * 底部选项是否显示
     */
    public void setBottomVisible(boolean visible) {
        bottomVisible = visible;
        if (visible) {
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
                bottomPanel.setVisibility(View.VISIBLE);
            }
        } else {
            if (divider != null) {
                divider.setVisibility(View.GONE);
                bottomPanel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.dialog_geneal_layout;
    }

    protected abstract void onViewsBound();
}
