/*
 * A LinearLayout that takes no part in touch handling, returning the ModifiersSupport view as
 * itself and ignoring every modifier.
 */
package com.bririzo.merp.ui.util.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class ThroughTouchLayout extends LinearLayout implements ModifiersSupport{


    public ThroughTouchLayout(Context context) {
        super(context);
    }

    public ThroughTouchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThroughTouchLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Returning false without calling super means no child ever receives the event, and the
     * gesture is handed back to the parent chain.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }
    
    @Override
    public void setVisibilityModifier(boolean value) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setRequiredModifier(boolean value) {
    }

    @Override
    public void setReadOnlyModifier(boolean value) {
    }

}
