package com.commonsware.cwac.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bririzo.merp.R;

/**
 * Wraps a list adapter and appends a pending row after its items while more pages may follow.
 * When the pending row is shown, {@link #executeAsyncDataLoading()} is called once to request the
 * next page. The subclass then hands the page to the wrapped adapter, calls
 * {@link #appendCachedData()}, sets {@link #keepOnAppending} to whether more pages follow, clears
 * {@link #pendingView} (so that the next pending row requests the next page) and calls
 * {@link #notifyDataSetChanged()}. On a failure, {@link #showReloadView(Throwable)} replaces the
 * pending row with a retry row.
 */
public abstract class BaseEndlessAdapter extends BaseAdapter {

    private static final String TAG = "BaseEndlessAdapter";

    private final ListAdapter mWrapped;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** True while more pages may follow: a pending row then ends the list */
    protected boolean keepOnAppending = true;
    /** The pending row of the page being requested; null until the row is first shown */
    protected View pendingView;

    private Throwable mLoadError;

    public BaseEndlessAdapter(ListAdapter wrapped) {
        this(wrapped, null);
    }

    public BaseEndlessAdapter(ListAdapter wrapped, Context context) {
        mWrapped = wrapped;
        mContext = context;
        mWrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Requests the next page. Called on the UI thread when the pending row is shown; the answer
     * may arrive later.
     */
    public abstract void executeAsyncDataLoading();

    /**
     * @return the adapter holding the loaded items
     */
    public ListAdapter getWrapped() {
        return mWrapped;
    }

    /**
     * Has the wrapped adapter append the page it was given last.
     */
    public void appendCachedData() {
        mLoadError = null;
        if (mWrapped instanceof EndlessAdapter) {
            ((EndlessAdapter) mWrapped).appendCachedData();
        }
    }

    public void setKeepOnAppending(boolean keepOnAppending) {
        this.keepOnAppending = keepOnAppending;
    }

    public void setPendingView(View pendingView) {
        this.pendingView = pendingView;
    }

    /**
     * Replaces the pending row with a row that offers to request the page again.
     */
    public void showReloadView(Throwable error) {
        Log.w(TAG, "Page loading failed", error);
        mLoadError = error != null ? error : new Exception();
        pendingView = null;
        notifyDataSetChanged();
    }

    private boolean hasExtraRow() {
        return keepOnAppending || mLoadError != null;
    }

    private boolean isExtraRow(int position) {
        return position >= mWrapped.getCount();
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (hasExtraRow() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isExtraRow(position) ? null : mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isExtraRow(position) ? -1 : mWrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The extra row is never recycled into an item row.
        return isExtraRow(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isExtraRow(position) && mWrapped.isEnabled(position);
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isExtraRow(position)) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (mLoadError != null) {
            return createReloadView(parent);
        }
        if (pendingView == null) {
            pendingView = createPendingView(parent);
            // Requested after this layout pass, so that an answer arriving at once does not
            // change the data while the list is laying out its rows.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    executeAsyncDataLoading();
                }
            });
        }
        return pendingView;
    }

    private Context getContext(ViewGroup parent) {
        return mContext != null ? mContext : parent.getContext();
    }

    private View createPendingView(ViewGroup parent) {
        Context context = getContext(parent);
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context);
        row.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return row;
    }

    private View createReloadView(ViewGroup parent) {
        Context context = getContext(parent);
        TextView row = new TextView(context);
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER);
        row.setText(R.string.endless_list_reload);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next pending row requests the page again.
                mLoadError = null;
                pendingView = null;
                notifyDataSetChanged();
            }
        });
        return row;
    }
}
