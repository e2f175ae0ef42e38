/*
 * A FrameLayout that shows the text of a FormLabel in a child TextView and keeps the label so
 * callers can read it back. It takes part in modifier handling through ModifiersSupport and
 * returns itself as its view, but its visibility, read-only and required modifier methods have
 * empty bodies.
 */
package com.bririzo.merp.ui.util.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.form.FormLabel;

/**
 * Label component of a form, showing the text of a {@link FormLabel}
 */
public class ComponentFormLabel extends FrameLayout
        implements ModifiersSupport {

    private TextView mLabelTextView;
    private FormLabel mLabel;

    public ComponentFormLabel(Context context) {
        super(context);
    }

    public ComponentFormLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentFormLabel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The text view is looked up only once the inflated children exist, so setLabel must not
        // be called before inflation finishes, while mLabelTextView is still null.
        mLabelTextView = (TextView) findViewById(R.id.label_text);
    }

    public void setLabel(FormLabel label) {
        this.mLabel = label;
        mLabelTextView.setText(label.getText());
    }

    public FormLabel getLabel() {
        return mLabel;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setVisibilityModifier(boolean visibilityModifier) {
        // Nothing to do here
    }

    @Override
    public void setReadOnlyModifier(boolean readOnlyModifier) {
        // Nothing to do here
    }

    @Override
    public void setRequiredModifier(boolean requiredModifier) {
        // Nothing to do here
    }
}
