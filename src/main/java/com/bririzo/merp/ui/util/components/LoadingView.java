package com.bririzo.merp.ui.util.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.bririzo.merp.R;

import java.util.IllegalFormatException;

/**
 * Stand-in shown over content while it loads. It has two states: loading (spinner and an optional
 * progress text) and error (a message with a retry button). {@link #stopLoading()} hides it.
 */
public class LoadingView extends LinearLayout {

    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private TextView mErrorText;
    private Button mRetryButton;

    private View.OnClickListener mReloadListener;
    /**
     * Retry action given with {@link #showError(int, Runnable)}; it replaces the reload listener
     * for that error only.
     */
    private Runnable mErrorRetry;
    /**
     * Delayed stop posted by {@link #stopLoading(boolean, long)}; a new start cancels it.
     */
    private Runnable mPendingStop;

    public LoadingView(Context context) {
        super(context);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mProgressText = new TextView(context);
        mProgressText.setGravity(Gravity.CENTER);
        mProgressText.setVisibility(GONE);
        addView(mProgressText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mErrorText = new TextView(context);
        mErrorText.setGravity(Gravity.CENTER);
        mErrorText.setVisibility(GONE);
        addView(mErrorText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mRetryButton = new Button(context);
        mRetryButton.setText(R.string.loading_view_retry);
        mRetryButton.setVisibility(GONE);
        mRetryButton.setOnClickListener(v -> onRetryClicked(v));
        addView(mRetryButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void onRetryClicked(View v) {
        Runnable retry = mErrorRetry;
        mErrorRetry = null;
        if (retry != null) {
            retry.run();
        } else if (mReloadListener != null) {
            mReloadListener.onClick(v);
        }
    }

    /**
     * Listener run by the retry button of the error state shown by {@link #stopLoading(boolean)}.
     */
    public void setOnReloadClickListener(View.OnClickListener listener) {
        mReloadListener = listener;
    }

    /**
     * Shows the view in its loading state: spinner visible, error and retry hidden.
     */
    public void startLoading() {
        cancelPendingStop();
        mErrorRetry = null;
        mProgressBar.setVisibility(VISIBLE);
        mErrorText.setVisibility(GONE);
        mRetryButton.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Ends loading and hides the view.
     */
    public void stopLoading() {
        stopLoading(false);
    }

    /**
     * Ends loading. With showError the view stays, showing the generic loading error and the retry
     * button; otherwise it is hidden.
     */
    public void stopLoading(boolean showError) {
        mProgressBar.setVisibility(GONE);
        mProgressText.setVisibility(GONE);
        if (showError) {
            showErrorState(getContext().getString(R.string.loading_view_error));
        } else {
            mErrorText.setVisibility(GONE);
            mRetryButton.setVisibility(GONE);
            setVisibility(GONE);
        }
    }

    /**
     * Same as {@link #stopLoading(boolean)}, run after the given delay in milliseconds.
     */
    public void stopLoading(final boolean showError, long delayMillis) {
        cancelPendingStop();
        mPendingStop = () -> {
            mPendingStop = null;
            stopLoading(showError);
        };
        postDelayed(mPendingStop, delayMillis);
    }

    private void cancelPendingStop() {
        if (mPendingStop != null) {
            removeCallbacks(mPendingStop);
            mPendingStop = null;
        }
    }

    /**
     * Shows the error state with the given message; the retry button runs retry (or, when retry is
     * null, the reload listener).
     */
    public void showError(@StringRes int messageRes, Runnable retry) {
        cancelPendingStop();
        mProgressBar.setVisibility(GONE);
        mProgressText.setVisibility(GONE);
        mErrorRetry = retry;
        showErrorState(getContext().getString(messageRes));
    }

    /**
     * Shows a progress text under the spinner, formatted from the given format resource and value.
     */
    public void setProgress(@StringRes int formatRes, float progress) {
        String text;
        try {
            text = getContext().getString(formatRes, progress);
        } catch (IllegalFormatException e) {
            // The format takes an integer: the progress is given as a whole number.
            text = getContext().getString(formatRes, Math.round(progress));
        }
        mProgressText.setText(text);
        mProgressText.setVisibility(VISIBLE);
    }

    private void showErrorState(String message) {
        mErrorText.setText(message);
        mErrorText.setVisibility(VISIBLE);
        mRetryButton.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }
}
