package com.bririzo.merp.ui.util.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The constructors mirror RelativeLayout's, so the row can be built in code or inflated from XML,
 * with or without a style.
 */
public class TreeRow extends RelativeLayout {

    public TreeRow(Context context) {
        super(context);
    }

    public TreeRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
