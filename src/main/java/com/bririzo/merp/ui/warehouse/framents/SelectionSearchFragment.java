/*
 * Searches a typed or scanned text in every given model, with one request per model, and lists the
 * matches under each model's title in the order the models were given. A text change restarts a
 * delay before the search runs. The search key and a scan run the search at once. Each search
 * raises a generation number and counts its open requests, and the last request of the newest
 * search to finish builds the rows. A tap on a record row hides the keyboard and passes the row's
 * model and record to the callback.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.annimon.stream.function.BiConsumer;
import com.annimon.stream.function.Function;
import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.warehouse.views.SimpleTextWatcher;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches typed text in several models at once (for example transfers, products and packages)
 * and lists the matches under one title per model. A tap on a match hands the model and the
 * record to the callback.
 */
public class SelectionSearchFragment extends BaseFragment {

    /**
     * Each text change removes the posted search and posts it again, so the search runs only once
     * typing has stopped for this long.
     */
    private static final long SEARCH_DELAY_MS = 600;
    /**
     * Page size given to each model's request.
     */
    private static final int RESULTS_PER_MODEL = 20;

    /**
     * Set only by newInstance and not kept in the arguments; the click handler skips the call when
     * it is null.
     */
    private BiConsumer<String, ErpRecord> mCallback;
    /**
     * With no models, search sends nothing and leaves both the progress bar and the empty view
     * hidden, because showResults is never reached.
     */
    private SearchData[] mSearchData = new SearchData[0];

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mSearchRunnable = this::search;
    private EditText mSearchText;
    private ProgressBar mProgress;
    private TextView mEmptyView;
    private final ResultAdapter mAdapter = new ResultAdapter();
    /**
     * Captured by each search's handlers, which drop their answers once a newer search has raised
     * it.
     */
    private int mSearchGeneration = 0;
    /**
     * Requests of the newest search that have not finished yet; the one that brings it to zero
     * shows the results.
     */
    private int mPending = 0;

    /**
     * @param callback   receives the model and record tapped
     * @param searchData the models searched, in the order they are listed
     */
    public static SelectionSearchFragment newInstance(BiConsumer<String, ErpRecord> callback, SearchData... searchData) {
        SelectionSearchFragment fragment = new SelectionSearchFragment();
        fragment.mCallback = callback;
        // A null array becomes an empty one, so search and showResults loop without null checks.
        fragment.mSearchData = searchData != null ? searchData : new SearchData[0];
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selection_search, container, false);
        mSearchText = view.findViewById(R.id.et_search);
        mProgress = view.findViewById(R.id.search_progress);
        mEmptyView = view.findViewById(R.id.tv_search_empty);
        ListView list = view.findViewById(R.id.search_results);
        list.setAdapter(mAdapter);
        // Title rows carry no record; the adapter disables them, and this check ignores them as
        // well.
        list.setOnItemClickListener((parent, v, position, id) -> {
            Row row = mAdapter.getItem(position);
            if (row.record != null && mCallback != null) {
                mActivity.hideKeyboard(mSearchText);
                mCallback.accept(row.model, row.record);
            }
        });
        mSearchText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mHandler.removeCallbacks(mSearchRunnable);
                mHandler.postDelayed(mSearchRunnable, SEARCH_DELAY_MS);
            }
        });
        mSearchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The delayed search is cancelled first so the same text is not searched twice.
                mHandler.removeCallbacks(mSearchRunnable);
                search();
                return true;
            }
            return false;
        });
        mSearchText.requestFocus();
        return view;
    }

    @Override
    public void onScan(String barcode) {
        // A scan that arrives before the view exists is ignored. setText fires the text watcher,
        // which posts a delayed search; removing it afterwards leaves only the immediate search.
        if (mSearchText != null) {
            mSearchText.setText(barcode);
            mHandler.removeCallbacks(mSearchRunnable);
            search();
        }
    }

    @Override
    public boolean shouldRewriteTitle() {
        return false;
    }

    @Override
    public void onDestroyView() {
        // Stops a delayed search from running after the view has been destroyed.
        mHandler.removeCallbacks(mSearchRunnable);
        super.onDestroyView();
    }

    private void search() {
        if (mSearchText == null) {
            return;
        }
        final String text = mSearchText.getText().toString().trim();
        final int generation = ++mSearchGeneration;
        // Old rows are cleared before anything else, so an empty text leaves an empty list and no
        // message.
        mAdapter.clear();
        mEmptyView.setVisibility(View.GONE);
        if (text.isEmpty()) {
            mProgress.setVisibility(View.GONE);
            return;
        }
        // With three models this starts at 3, and the third onFinish of this generation calls
        // showResults.
        mPending = mSearchData.length;
        mProgress.setVisibility(mPending > 0 ? View.VISIBLE : View.GONE);
        // One slot per model, so rows keep the model order whatever order the answers arrive in. A
        // slot stays null when its request fails or has no result.
        final List<List<ErpRecord>> results = new ArrayList<>();
        for (int i = 0; i < mSearchData.length; i++) {
            results.add(null);
        }
        for (int i = 0; i < mSearchData.length; i++) {
            final int index = i;
            final SearchData data = mSearchData[i];
            ErpService.getInstance().getDataService().loadData(data.model,
                    ErpRecord.fields("id", "name", "display_name"), null, data.domainProvider.apply(text),
                    new ErpPageController(0, RESULTS_PER_MODEL, ""),
                    new JsonResponseHandler<ErpDataResponse>(true) {
                        @Override
                        public void onSuccess(ErpDataResponse response) {
                            if (response.getResult() != null) {
                                // The fail handlers leave the slot null, and onFinish still counts
                                // that request.
                                results.set(index, response.getResult().getRecords());
                            }
                        }

                        @Override
                        public void onFail(ErpBaseResponse response) {
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                        }

                        @Override
                        public void onFinish() {
                            // Stale answers neither decrement nor show anything. For example,
                            // typing "ab" starts generation 1 and then "abc" starts generation 2,
                            // so the generation 1 finishes cannot cut the count that belongs to
                            // generation 2.
                            if (generation != mSearchGeneration || !isAdded()) {
                                return;
                            }
                            mPending--;
                            if (mPending <= 0) {
                                showResults(results);
                            }
                        }
                    });
        }
    }

    /**
     * For each model with records, adds a title row with no model and no record, then one row per
     * record labelled with its display name or, when that is empty, its name. The empty message is
     * shown only when no row was added.
     */
    private void showResults(List<List<ErpRecord>> results) {
        mProgress.setVisibility(View.GONE);
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < mSearchData.length; i++) {
            List<ErpRecord> records = results.get(i);
            if (ValueHelper.isEmpty(records)) {
                continue;
            }
            rows.add(new Row(getString(mSearchData[i].title), null, null));
            for (ErpRecord record : records) {
                String name = record.getDisplayName();
                rows.add(new Row(ValueHelper.isEmpty(name) ? record.getName() : name, mSearchData[i].model, record));
            }
        }
        mAdapter.setRows(rows);
        mEmptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * One model to search: the title of its results, the model and the domain for a text.
     */
    public static class SearchData {
        /**
         * String resource shown as the heading row above this model's matches.
         */
        @StringRes
        final int title;
        final String model;
        /**
         * Turns the trimmed search text into the domain sent in that model's request.
         */
        final Function<String, Object[]> domainProvider;

        public SearchData(@StringRes int title, String model, Function<String, Object[]> domainProvider) {
            this.title = title;
            this.model = model;
            this.domainProvider = domainProvider;
        }
    }

    /**
     * A row with a null record is a title row. It is drawn bold and cannot be clicked.
     */
    private static class Row {
        final String text;
        final String model;
        final ErpRecord record;

        Row(String text, String model, ErpRecord record) {
            this.text = text;
            this.model = model;
            this.record = record;
        }
    }

    private class ResultAdapter extends BaseAdapter {
        private List<Row> mRows = new ArrayList<>();

        void setRows(List<Row> rows) {
            // Keeps the given list itself rather than a copy, then redraws.
            mRows = rows;
            notifyDataSetChanged();
        }

        void clear() {
            setRows(new ArrayList<>());
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Row getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the rows change.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Title rows are disabled, so the list does not react to taps on them.
            return mRows.get(position).record != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view only when it is a TextView; otherwise it inflates the
            // platform's one-line item.
            TextView view = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            Row row = mRows.get(position);
            view.setText(row.text);
            view.setTypeface(null, row.record == null ? Typeface.BOLD : Typeface.NORMAL);
            return view;
        }
    }
}
