package com.bririzo.merp.ui.warehouse;

import androidx.annotation.StringRes;

import com.bririzo.merp.R;

/**
 * What the user sends from the feedback screen; the name goes into the mail subject.
 */
public enum FeedBackType {
    FEEDBACK(R.string.feedback_type_feedback),
    BUG(R.string.feedback_type_bug);

    @StringRes
    private final int mTitle;

    FeedBackType(@StringRes int title) {
        mTitle = title;
    }

    @StringRes
    public int getTitle() {
        return mTitle;
    }
}
