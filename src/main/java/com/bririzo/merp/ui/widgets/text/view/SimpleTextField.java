package com.bririzo.merp.ui.widgets.text.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bririzo.merp.databinding.SimpleTextFieldVerticalBinding;

/**
 * Read-only label/value row. The label comes from the view's {@code android:hint} attribute and
 * is hidden when there is none; the value is set from code with {@link #setValue(String)}.
 */
public class SimpleTextField extends LinearLayout {

    private SimpleTextFieldVerticalBinding mBinding;

    public SimpleTextField(Context context) {
        super(context);
        init(context, null);
    }

    public SimpleTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SimpleTextField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        mBinding = SimpleTextFieldVerticalBinding.inflate(LayoutInflater.from(context), this, true);

        CharSequence label = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            label = a.getText(0);
            a.recycle();
        }
        setLabel(label);
    }

    private void setLabel(CharSequence label) {
        mBinding.label.setText(label);
        mBinding.label.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the given value; null shows an empty value.
     */
    public void setValue(String value) {
        mBinding.value.setText(value == null ? "" : value);
    }
}
