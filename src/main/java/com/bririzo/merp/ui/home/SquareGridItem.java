package com.bririzo.merp.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Grid cell that is always as tall as it is wide: the height follows the width the grid gives it.
 */
public class SquareGridItem extends FrameLayout {

    public SquareGridItem(Context context) {
        super(context);
    }

    public SquareGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareGridItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is used for both sides, so the cell is a square of the column width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
