package com.bririzo.merp.ui.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A text that is one link: tapping it runs the given action. The TextView showing it needs
 * {@link android.text.method.LinkMovementMethod}.
 */
public class ClickableSpannableString extends SpannableString {

    public ClickableSpannableString(String text, Runnable onClick) {
        super(text);
        setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                onClick.run();
            }
        }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
