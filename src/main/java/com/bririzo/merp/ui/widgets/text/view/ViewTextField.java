/*
 * A read-only form row that shows a value according to a FormWidget: as plain or HTML text, as
 * float time, or as a percentage progress bar. setValue stores the value and re-renders through
 * widgetChanged, while setWidget re-renders only when the widget actually changes. Paths that fall
 * back to displayValue read the definition's field type, so setDefinition must come first.
 * resetToDefaults switches between the text view and the progress layout before each rendering.
 */
package com.bririzo.merp.ui.widgets.text.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.FormWidget;
import com.bririzo.merp.ui.util.components.ModifiersSupport;
import com.bririzo.merp.util.ValueHelper;

import java.text.DecimalFormat;

/**
 * Custom widget for special field types, Url, float-time, e-mail view,
 * progresst-bar ...
 */
public class ViewTextField extends LinearLayout implements ModifiersSupport {
    private ErpField mDefinition;
    private TextView mTitleView;
    private TextView mContentView;
    private ProgressBar mProgressBar;
    private TextView mProgressTextView;
    private View mProgressContent;
    private Object mValue;
    /**
     * Starting at UNDEFINED makes setWidget(UNDEFINED) on a fresh view a no-op, so the first
     * rendering then comes from setValue.
     */
    private FormWidget mWidget = FormWidget.UNDEFINED;
    private WebView webView;

    public ViewTextField(Context context) {
        super(context);
    }

    public ViewTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewTextField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleView = (TextView) findViewById(R.id.label);
        mContentView = (TextView) findViewById(R.id.value);
        webView = (WebView) findViewById(R.id.web_view);
        mProgressTextView = (TextView) findViewById(R.id.value_progress);
        mProgressBar = (ProgressBar) findViewById(R.id.value_progress_bar);
        mProgressContent = findViewById(R.id.progress_layout);
    }

    public void setDefinition(ErpField field) {
        mDefinition = field;
    }

    public void setWidget(FormWidget widget) {
        // Re-rendering only on a real change avoids redrawing when the same widget is set again.
        if (mWidget == widget) return;
        mWidget = widget;
        widgetChanged();
    }

    private void widgetChanged() {
        // TXT_EMAIL and TXT_URL reset and then call displayValue(false), which renders the same as
        // displayValue(); a constant without a case leaves the view as it was.
        switch (mWidget) {
            case TXT_FLOAT_TIME:
                displayValueAsFloatTime();
                break;
            case TXT_PROGRESS_BAR:
                displayValueAsProgress();
                break;
            case TXT_EMAIL:
                resetToDefaults();
                displayValue(false);
                break;
            case TXT_URL:
                resetToDefaults();
                displayValue(false);
                break;
            case UNDEFINED:
                displayValue();
                break;
        }
    }

    private void displayValueAsProgress() {
        resetToDefaults();

        if (mValue instanceof Number) {
            mProgressContent.setVisibility(VISIBLE);
            mContentView.setVisibility(GONE);
            // The value is a percentage rounded up to a whole bar step: 42.3 gives max 43, so the
            // bar runs 0..100 at 43. Above 100, 150.5 gives max 151, so the bar runs 0..151 filled
            // to 100 and switches to the overflow drawable.
            float progress = ((Number) mValue).floatValue();
            int max = (int) Math.ceil(progress);
            if (mProgressBar != null && progress > 100.0f) {
                mProgressBar.setMax(max);
                mProgressBar.setProgress(100);
                mProgressBar.setSecondaryProgress(0);
                mProgressBar.setProgressDrawable(
                        getContext().getResources().getDrawable(R.drawable.bg_widget_progress_bar_oveflow));
            } else {
                mProgressBar.setMax(100);
                mProgressBar.setProgress(max);
                mProgressBar.setSecondaryProgress(0);
                mProgressBar.setProgressDrawable(
                        getContext().getResources().getDrawable(R.drawable.bg_widget_progress_bar));
            }
            // At most two decimals, with trailing zeros dropped: 42.3 shows "42.3%", 50.0 shows
            // "50%", and 150.456 shows "150.46%".
            DecimalFormat fmt = new DecimalFormat("#.##");
            String value = fmt.format(progress);
            mProgressTextView.setText(String.format("%1$s%%", value));
        } else {
            displayValue();
        }
    }

    private void displayValueAsFloatTime() {
        resetToDefaults();

        // Only boxed Float values qualify; a Double or Integer falls back to plain display.
        if (mValue instanceof Float) {
            float value = (float) mValue;
            String content = ValueHelper.floatTimeValue(value);
            mContentView.setText(content);
        } else {
            displayValue();
        }
    }

    public void setValue(Object value) {
        mValue = value;
        widgetChanged();
    }

    private void resetToDefaults() {
        mContentView.setVisibility(VISIBLE);
        mProgressContent.setVisibility(GONE);
    }

    private void displayValue() {
        displayValue(true);
    }

    private void displayValue(boolean resetToDefaults) {
        if (resetToDefaults) {
            resetToDefaults();
        }
        // Empty values are checked first, so neither the WebView nor the HTML parsing below sees
        // them.
        if (ValueHelper.isEmptyField(mValue, mDefinition.getFieldType())) {
            mContentView.setText("");
        } else if (webView != null && mDefinition.getFieldType() == ErpFieldType.HTML) {
            webView.setVisibility(VISIBLE);
            webView.loadData(ValueHelper.dataToString(mValue, ""), "text/html; charset=UTF-8", null);
            mContentView.setVisibility(GONE);
        } else {
            //Handle new lines in text
            String dataAsString = mValue.toString();
            // Html.fromHtml treats raw line breaks as spaces, so each newline becomes a break tag;
            // for example "a\nb" becomes "a<br>b" and shows on two lines, and any other tags in
            // the value are rendered too.
            dataAsString = dataAsString.replaceAll("\\n", "<br>");

            mContentView.setText(Html.fromHtml(dataAsString));
        }
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    @Override
    public void setReadOnlyModifier(boolean readOnlyModifier) {

    }

    @Override
    public void setRequiredModifier(boolean requiredModifier) {

    }

    @Override
    public void setVisibilityModifier(boolean visibleModifier) {

    }

    @Override
    public View getView() {
        return this;
    }
}
