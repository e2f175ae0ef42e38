/*
 * TextView that renders HTML with inline images from MerpImageGetter and strips leading and
 * trailing whitespace from the result. If parsing throws, the error is logged and the raw string
 * is shown. It can notify a listener after each measure pass.
 */
package com.bririzo.merp.ui.util.components;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.MerpImageGetter;
import com.bririzo.merp.util.ValueHelper;

public class HtmlTextView extends TextView {

    private MeasureListener mMeasureListener;

    public HtmlTextView(final Context context) {
        super(context);
    }

    public HtmlTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public HtmlTextView(final Context context, final AttributeSet attrs, final int defStyle,
                        final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Empty input clears the text without parsing.
     */
    public void setHtmlText(String htmlString) {
        if (ValueHelper.isEmpty(htmlString)) {
            setText("");
            return;
        }
        try {
            // Newlines become <br/> because HTML parsing treats raw newlines as spaces, which
            // would flatten line breaks.
            String html = htmlString.replaceAll("\n", "<br/>");
            MerpImageGetter imageGetter = new MerpImageGetter(this);
            Spanned content = Html.fromHtml(html, imageGetter, null);
            setText(trim(content));
        } catch (Exception e) {
            AnalyticsUtil.shared().logError("spanned error in MailMessageView.class while parse html body(" + htmlString + ")", e);
            setText(htmlString);
        }
    }

    /**
     * Trims from both ends while keeping spans. Example: "  ab \n" gives start 2 and end 4, so
     * "ab" is kept; all-whitespace input meets in the middle and returns an empty builder.
     */
    private Spanned trim(Spanned source) {
        int start = 0;
        int end = source.length();

        while (start < end && Character.isWhitespace((source.charAt(start)))) {
            start++;
        }
        while (end > start && Character.isWhitespace(source.charAt(end - 1))) {
            end--;
        }
        CharSequence sub = source.subSequence(start, end);
        return new SpannableStringBuilder(sub);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mMeasureListener != null) {
            mMeasureListener.onViewMeasured(this);
        }
    }

    public void setMeasureListener(final MeasureListener listener) {
        this.mMeasureListener = listener;
    }

    public interface MeasureListener {
        void onViewMeasured(HtmlTextView view);
    }
}
