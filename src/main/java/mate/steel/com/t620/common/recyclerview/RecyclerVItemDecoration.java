/*
 * Draws divider drawables between RecyclerView items in a vertical or horizontal list.
 * getItemOffsets reserves divider-sized space after each item, and before the first item when the
 * leading-edge flag is set. onDraw then paints the divider into those gaps, picking the vertical
 * or horizontal pass by mOrientation. Both passes share the mBounds rect, which is refilled for
 * each child before the draw helpers read it. The divider comes from the theme's listDivider
 * attribute unless setDivider replaces it.
 */
package mate.steel.com.t620.common.recyclerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

public class RecyclerVItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Theme attribute read once in the constructor to get the default divider drawable.
     */
    private static final int[] DIVIDER_ATTRS = new int[]{android.R.attr.listDivider};
    /**
     * Scratch rect reused for every child in a draw pass; drawRightDivider and drawBottomDivider
     * read what the loop just stored in it.
     */
    private final Rect mBounds = new Rect();
    private Drawable mDivider;
    private int mOrientation;
    /**
     * Edge flags default to true, so the first and last items get outer dividers unless switched
     * off.
     */
    private boolean mDrawTopEdge = true;
    private boolean mDrawLeftEdge = true;
    private boolean mDrawRightEdge = true;
    private boolean mDrawBottomEdge = true;


    public RecyclerVItemDecoration(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(DIVIDER_ATTRS);
        mDivider = a.getDrawable(0);
        // The TypedArray goes back to the pool once the drawable has been taken from it.
        a.recycle();
        // Orientation is checked here, so an invalid value fails at construction.
        setOrientation(orientation);
    }

    /**
     * Horizontal pass: each divider is a full-height vertical strip. With clipToPadding on, the
     * strip spans the padded height and the canvas is clipped to the padded area, so dividers of
     * partly scrolled items stay out of the padding.
     */
    @SuppressLint("NewApi")
    private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
        // save and restore bracket the clipRect so the clip does not carry over to later drawing
        // on this canvas.
        canvas.save();
        final int top;
        final int bottom;
        if (!parent.getClipToPadding()) {
            top = 0;
            bottom = parent.getHeight();
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            canvas.clipRect(parent.getPaddingLeft(), top,
                    parent.getWidth() - parent.getPaddingRight(), bottom);
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Fills mBounds with the child's bounds including decoration offsets and margins;
            // drawRightDivider reads it.
            parent.getLayoutManager().getDecoratedBoundsWithMargins(child, mBounds);
            // In this orientation mDrawTopEdge controls the leading divider left of the first
            // attached child; i counts attached children, not adapter positions.
            if (i == 0 && mDrawTopEdge) {
                drawLeftDivider(canvas, top, bottom, child);
            }

            // Every child except the last gets a trailing divider; the last gets one only when
            // mDrawRightEdge is true.
            if (i == childCount - 1) {
                if (mDrawRightEdge) {
                    drawRightDivider(canvas, top, bottom, child);
                }
            } else {
                drawRightDivider(canvas, top, bottom, child);
            }
        }
        canvas.restore();
    }

    /**
     * Vertical pass, mirroring the horizontal one with full-width horizontal strips; bounds come
     * from RecyclerView.getDecoratedBoundsWithMargins rather than the layout manager.
     */
    @SuppressLint("NewApi")
    private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        canvas.save();
        final int left;
        final int right;
        if (!parent.getClipToPadding()) {
            left = 0;
            right = parent.getWidth();
        } else {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            canvas.clipRect(left, parent.getPaddingTop(),
                    right, parent.getHeight() - parent.getPaddingBottom());
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, mBounds);
            // mDrawLeftEdge controls the divider above the first child, matching the vertical
            // branch of getItemOffsets.
            if (i == 0 && mDrawLeftEdge) {
                drawTopDivider(canvas, left, right, child);
            }

            // The last attached child gets its bottom divider only when mDrawBottomEdge is true.
            if (i == childCount - 1) {
                if (mDrawBottomEdge) {
                    drawBottomDivider(canvas, left, right, child);
                }
            } else {
                drawBottomDivider(canvas, left, right, child);
            }
        }
        canvas.restore();
    }

    /**
     * Places the strip at the bottom of the decorated bounds, shifted by translationY so it
     * follows moving items; e.g. bounds bottom 300, translation 0 and divider height 2 give top
     * 298 and bottom 300, inside the offset reserved by getItemOffsets.
     */
    private void drawBottomDivider(Canvas canvas, int left, int right, View child) {
        final int bottom = mBounds.bottom + Math.round(child.getTranslationY());
        final int top = bottom - mDivider.getIntrinsicHeight();
        mDivider.setBounds(left, top, right, bottom);
        mDivider.draw(canvas);
    }

    /**
     * Ends at the child's left edge, inside the left offset reserved for the first item.
     */
    private void drawLeftDivider(Canvas canvas, int top, int bottom, View child) {
        // Uses child.getLeft() directly rather than mBounds, so translationX is not applied here.
        final int right = child.getLeft();
        final int left = right - mDivider.getIntrinsicWidth();
        mDivider.setBounds(left, top, right, bottom);
        mDivider.draw(canvas);
    }

    private void drawRightDivider(Canvas canvas, int top, int bottom, View child) {
        // Right edge of the decorated bounds plus translationX, so the strip fills the trailing
        // offset reserved by getItemOffsets.
        final int right = mBounds.right + Math.round(child.getTranslationX());
        final int left = right - mDivider.getIntrinsicWidth();
        mDivider.setBounds(left, top, right, bottom);
        mDivider.draw(canvas);
    }

    private void drawTopDivider(Canvas canvas, int left, int right, View child) {
        // Ends at the child's top, filling the leading offset reserved for the first item.
        final int bottom = child.getTop();
        final int top = bottom - mDivider.getIntrinsicHeight();
        mDivider.setBounds(left, top, right, bottom);
        mDivider.draw(canvas);
    }

    /**
     * Reserves divider-sized space per item and needs a non-null adapter. Example, vertical,
     * divider height 2, 5 items, mDrawLeftEdge true, mDrawBottomEdge false: item 0 gets top 2 and
     * bottom 2, items 1 to 3 get top 0 and bottom 2, item 4 gets top 0 and bottom 0.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                RecyclerView.State state) {
        if (mOrientation == LinearLayout.VERTICAL) {
            final int top;
            // In vertical mode mDrawLeftEdge controls the top offset of adapter item 0.
            if (parent.getChildAdapterPosition(view) == 0 && mDrawLeftEdge) {
                top = mDivider.getIntrinsicHeight();
            } else {
                top = 0;
            }
            final int bottom = mDivider.getIntrinsicHeight();
            outRect.set(0, top, 0, parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1 && !mDrawBottomEdge ? 0 : bottom);
        } else {
            final int left;
            // In horizontal mode mDrawTopEdge controls the left offset of adapter item 0.
            if (parent.getChildAdapterPosition(view) == 0 && mDrawTopEdge) {
                left = mDivider.getIntrinsicWidth();
            } else {
                left = 0;
            }
            final int right = mDivider.getIntrinsicWidth();
            outRect.set(left, 0, parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1 && !mDrawRightEdge ? 0 : right, 0);
        }
    }

    /**
     * Skips drawing until a LayoutManager is attached, since the horizontal pass calls into it.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent,
                               RecyclerView.State state) {
        if (parent.getLayoutManager() == null) {
            return;
        }
        if (mOrientation == LinearLayout.VERTICAL) {
            drawVerticalDividers(c, parent);
        } else {
            drawHorizontalDividers(c, parent);
        }
    }

    public void setDrawBottomEdge(boolean drawBottomEdge) {
        mDrawBottomEdge = drawBottomEdge;
    }

    public void setDrawLeftEdge(boolean drawLeftEdge) {
        mDrawLeftEdge = drawLeftEdge;
    }

    /**
     * Rejects null because every offset and draw computation dereferences mDivider.
     */
    public void setDivider(Drawable divider) {
        if (divider == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        mDivider = divider;
    }

    /**
     * Any value other than HORIZONTAL or VERTICAL throws and leaves the current orientation
     * unchanged; elsewhere, anything not VERTICAL is treated as horizontal.
     */
    public void setOrientation(int orientation) {
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException(
                    "Invalid orientation. It should be either HORIZONTAL or VERTICAL");
        }
        mOrientation = orientation;
    }
}
