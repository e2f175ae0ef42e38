/*
 * Labelled on/off field built on a ToggleButton, with an optional underline that
 * setRequiredModifier can colour. The children are looked up in onFinishInflate, so the label,
 * listener and data setters need inflation to have finished first. The check-change listener is
 * kept in a field so that setData can change the state either with or without calling it.
 */
package com.bririzo.merp.ui.util.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bririzo.merp.R;

public class EditCheckBox extends LinearLayout implements ModifiersSupport {

    private TextView mLabelView;
    private ToggleButton mToggleButton;
    private CompoundButton.OnCheckedChangeListener mCheckChangedListener;

    private View mUnderlineView;
    private boolean mRequired;

    public EditCheckBox(Context context) {
        super(context);
    }

    public EditCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups are not null-checked; later calls assume the layout contains label and
        // btn_toggle.
        mLabelView = (TextView) findViewById(R.id.label);
        mToggleButton = (ToggleButton) findViewById(R.id.btn_toggle);

        mUnderlineView = findViewById(R.id.underline);
    }

    /**
     * The listener is stored as well as attached so setData can put it back after a silent update.
     */
    public void setCheckChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        mCheckChangedListener = listener;
        mToggleButton.setOnCheckedChangeListener(mCheckChangedListener);
    }

    /**
     * When notifyListener is false, the listener is detached around setChecked so the change fires
     * no callback, then reattached.
     */
    public void setData(boolean value, boolean notifyListener) {
        if(!notifyListener) {
            mToggleButton.setOnCheckedChangeListener(null);
            mToggleButton.setChecked(value);
            mToggleButton.setOnCheckedChangeListener(mCheckChangedListener);
        } else {
            mToggleButton.setChecked(value);
        }
    }

    public boolean isChecked() {
        return mToggleButton.isChecked();
    }

    public void setLabel(String label) {
        mLabelView.setText(label);
    }

    @Override
    public void setRequiredModifier(boolean required) {
        mRequired = required;

        // Only a true value changes the underline colour, and only if the layout has an underline
        // view.
        if(required && mUnderlineView != null)
            mUnderlineView.setBackgroundColor(getResources().getColor(R.color.required_edit_field_underline));
    }

    @Override
    public void setReadOnlyModifier(boolean readOnly) {

    }

    @Override
    public void setVisibilityModifier(boolean visible) {

    }

    @Override
    public View getView() {
        return this;
    }
}
