/*
 * Places children in rows from left to right, starting a new row when the next child would pass
 * the right edge. onMeasure and onLayout walk the children with the same break rule, skipping GONE
 * ones: measuring finds the widest row and the total height, and layout then places each child at
 * the same breaks, offset by the padding. The gaps after each child come from its own layout
 * params in dp and are turned into pixels by toPx.
 */
package com.bririzo.merp.ui.util.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Flow layout: children keep their own size and are placed left to right, wrapping to a new line
 * when the next one does not fit. Each child's {@link LayoutParams} carries the horizontal and
 * vertical gap (in dp) that follows it.
 */
public class TagLayout extends ViewGroup {

    public TagLayout(Context context) {
        super(context);
    }

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rounds to the nearest pixel: 5 dp at density 2.5 gives 12.5, which rounds to 13.
     */
    private int toPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an unspecified width rows never break, and everything sits on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int usedWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Each child is measured with the parent's own specs; the gaps are added afterwards.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // A child that does not fit on the current line starts a new one.
            if (x > 0 && x + childWidth > maxWidth) {
                // A child wider than the row still sits alone on it, since the break needs x above
                // 0.
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            // The widest row is measured without the gap after its last child.
            usedWidth = Math.max(usedWidth, x + childWidth);
            x += childWidth + toPx(lp.horizontalSpacing);
            // Row height includes the tallest child's vertical gap, so the last row's gap also
            // counts in the total height.
            lineHeight = Math.max(lineHeight, childHeight + toPx(lp.verticalSpacing));
        }

        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        // Example: rows 40 px and 30 px high including gaps, with 8 px padding at top and bottom,
        // give 40 + 30 + 16 = 86 px.
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge in the view's own coordinates, inside the padding.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // The same break rule as onMeasure, shifted by the left padding, so rows break at the
            // same children as measured.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + toPx(lp.horizontalSpacing);
            lineHeight = Math.max(lineHeight, childHeight + toPx(lp.verticalSpacing));
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Layout XML attributes are not read; children declared there get zero gaps.
        return new LayoutParams(0, 0);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Copies the gaps of tag params; any other params give zero gaps.
        if (p instanceof LayoutParams) {
            return new LayoutParams(((LayoutParams) p).horizontalSpacing, ((LayoutParams) p).verticalSpacing);
        }
        return new LayoutParams(0, 0);
    }

    /**
     * Layout parameters of a tag: children wrap their content; the two values are the gaps in dp
     * to the next tag on the line and to the next line.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int horizontalSpacing;
        public final int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }
}
