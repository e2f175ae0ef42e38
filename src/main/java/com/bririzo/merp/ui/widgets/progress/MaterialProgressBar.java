/*
 * A ProgressBar subclass whose attribute-taking constructors pass the XML attributes to
 * initWithAttrs after the base ProgressBar has applied them; the context-only constructor skips
 * that hook.
 */
package com.bririzo.merp.ui.widgets.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MaterialProgressBar extends ProgressBar {

    public MaterialProgressBar(Context context) {
        super(context);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithAttrs(attrs);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWithAttrs(attrs);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWithAttrs(attrs);
    }

    /**
     * Package-private hook, run last in the three attribute-taking constructors, so the base
     * ProgressBar is fully set up from the same attributes before it runs.
     */
    void initWithAttrs(AttributeSet attrs) {
    }
}
