/*
 * Custom view that draws a vertical wheel of strings around the selected index. Touch moves change
 * a pixel offset, clamped so the wheel cannot pass the first or last value; release rounds that
 * offset to whole rows, updates value and notifies the listener. onDraw uses value plus the
 * rounded offset to choose which strings to draw and which to highlight.
 */
package mate.steel.com.t620.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical wheel of displayed values. Dragging scrolls it; on release it settles on the nearest
 * row, which becomes the value (an index into the displayed values).
 */
public class NumberPickerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(NumberPickerView picker, int oldVal, int newVal);
    }

    /** Rows visible at once; the middle one is the selected value. */
    private static final int SHOWN_COUNT = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts empty, so nothing is drawn until values are set; indexes past the array's end are
     * skipped when drawing.
     */
    private String[] displayedValues = new String[0];
    /**
     * Defaults to 0, so only index 0 can be chosen until setMaxValue is called; it is not checked
     * against the number of displayed values.
     */
    private int maxValue;
    private int value;
    private float textSizeNormal = 32;
    private float textSizeSelected = 40;
    private int textColorNormal = Color.GRAY;
    private int textColorSelected = Color.WHITE;
    /** Scroll offset in pixels from the selected row; positive shows later values. */
    private float offset;
    private float lastY;
    private OnValueChangeListener listener;

    public NumberPickerView(Context context) {
        super(context);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDisplayedValues(String[] values) {
        displayedValues = values;
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        // Lowering the maximum pulls the value down with it, without notifying the listener.
        if (value > maxValue) {
            value = maxValue;
        }
        invalidate();
    }

    /**
     * Sets the value without notifying the listener; values outside 0..maxValue are clamped.
     */
    public void setValue(int value) {
        this.value = Math.max(0, Math.min(maxValue, value));
        offset = 0;
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setTextSizeNormal(int size) {
        textSizeNormal = size;
        invalidate();
    }

    public void setTextSizeSelected(int size) {
        textSizeSelected = size;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    private float rowHeight() {
        // For example, a height of 500 px gives rows of 100 px.
        return getHeight() / (float) SHOWN_COUNT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowHeight = rowHeight();
        // Before layout the height is 0, so nothing is drawn and no division by zero occurs.
        if (rowHeight <= 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        // Splits the offset into whole rows and a remainder within half a row: with rows of 100
        // and offset 130, shift is 1, rest is 30, and drawing centres on value + 1, raised by 30
        // px.
        int shift = Math.round(offset / rowHeight);
        float rest = offset - shift * rowHeight;
        int center = value + shift;
        paint.setTextAlign(Paint.Align.CENTER);
        // Runs i from -3 to 3, one row beyond the five visible on each side, so partly scrolled
        // rows at the edges are still drawn.
        for (int i = -SHOWN_COUNT / 2 - 1; i <= SHOWN_COUNT / 2 + 1; i++) {
            int index = center + i;
            if (index < 0 || index > maxValue || index >= displayedValues.length) {
                continue;
            }
            // The highlighted row is the one nearest the centre during a drag, before the value
            // itself changes.
            boolean selected = i == 0;
            paint.setTextSize(selected ? textSizeSelected : textSizeNormal);
            paint.setColor(selected ? textColorSelected : textColorNormal);
            float y = centerY + i * rowHeight - rest;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Subtracting half of ascent plus descent moves the baseline so the text is vertically
            // centred on y.
            canvas.drawText(displayedValues[index], getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops a parent, such as a scrolling container, from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging up moves to later values; the offset stops at both ends.
                offset += lastY - event.getY();
                lastY = event.getY();
                float rowHeight = rowHeight();
                // With value 2, maxValue 4 and rows of 100, the offset is held between -200 and
                // 200.
                offset = Math.max(-value * rowHeight, Math.min((maxValue - value) * rowHeight, offset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
        }
        // Other actions go to the default View handling.
        return super.onTouchEvent(event);
    }

    private void settle() {
        float rowHeight = rowHeight();
        int oldValue = value;
        if (rowHeight > 0) {
            // With rows of 100 and offset 160, the shift rounds to 2, so value 2 becomes 4; the
            // clamp keeps the result within 0 to maxValue.
            value = Math.max(0, Math.min(maxValue, value + Math.round(offset / rowHeight)));
        }
        offset = 0;
        invalidate();
        // The listener hears only real changes made by touch; setValue and setMaxValue never call
        // it.
        if (oldValue != value && listener != null) {
            listener.onValueChange(this, oldValue, value);
        }
    }
}
