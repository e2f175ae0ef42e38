/*
 * Searches the typed text in three models at once and lists the matches, grouped by kind. The text
 * comes from the arguments or the saved state. setFilteredData waits for a pause in typing before
 * it runs search(). Each search increments mSearchGeneration, clears the list and sends one
 * loadData request for each model. Each reply first checks that its generation is still current,
 * then stores its records on its Query and counts down a shared counter. The last reply calls
 * showResults, which lists the records in query order: transfers, then batches, then products.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.WarehouseHomeActivity;
import com.bririzo.merp.ui.util.HomeActivityCodeHandlerUtil;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Global search of the warehouse home: the typed text is searched in open transfers, open
 * batches/waves and products (name, internal reference or barcode containing the text), and the
 * matches are listed by kind. A tap opens the record's screen.
 */
public class GlobalSearchListFragment extends Fragment {

    /**
     * The same key is used for the arguments and for the saved state.
     */
    private static final String ARG_TEXT = "GlobalSearchListFragment.ARG_TEXT";
    /**
     * Typing pauses shorter than this (ms) do not start a search.
     */
    private static final long SEARCH_DELAY_MS = 300;
    /**
     * The page size of each request, so a search lists at most 60 rows.
     */
    private static final int RESULTS_PER_MODEL = 20;

    private ListView mListView;
    private TextView mEmptyText;
    private LoadingView mLoadingView;
    private ResultAdapter mAdapter;

    /**
     * Posts to the main thread, so search() and the views it touches run there.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel the search that is still waiting.
     */
    private final Runnable mSearchRunnable = this::search;
    private String mText;
    /**
     * Increases with each search; replies of an older search are dropped.
     */
    private int mSearchGeneration;

    /**
     * A search fragment that starts with the given text (null or empty: nothing searched yet).
     */
    public static GlobalSearchListFragment newInstance(String text) {
        GlobalSearchListFragment fragment = new GlobalSearchListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so text typed after the fragment was created
        // survives a recreation.
        if (savedInstanceState != null) {
            mText = savedInstanceState.getString(ARG_TEXT);
        } else if (getArguments() != null) {
            mText = getArguments().getString(ARG_TEXT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_global_search, container, false);
        mListView = view.findViewById(R.id.global_search_list);
        mEmptyText = view.findViewById(R.id.global_search_empty);
        mLoadingView = view.findViewById(R.id.loading_view);
        // Retry runs the search again with the current text.
        mLoadingView.setOnReloadClickListener(v -> search());
        // No spinner until search() decides whether there is anything to look up.
        mLoadingView.stopLoading();

        mAdapter = new ResultAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, itemView, position, id) -> {
            Result result = mAdapter.getItem(position);
            if (result != null && getActivity() != null) {
                // Opens the record with the model it was found in.
                HomeActivityCodeHandlerUtil.INSTANCE.openRecord(getActivity(), result.model, result.record,
                        Collections.emptyList(), WarehouseHomeActivity.mStockPickingManufacturing);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first search runs only once the view exists, because search() returns early without
        // a view.
        search();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TEXT, mText);
    }

    @Override
    public void onDestroyView() {
        // Cancels a search that is still waiting, so it does not start after the view is gone.
        mHandler.removeCallbacks(mSearchRunnable);
        // Replies still on their way find no view and are dropped.
        mSearchGeneration++;
        super.onDestroyView();
    }

    /**
     * Searches for the given text, after a short pause in typing.
     */
    public void setFilteredData(String text) {
        // Each call restarts the 300 ms wait: typing "a", "b", "c" 100 ms apart gives a single
        // search, 300 ms after "c", with the text "abc".
        mText = text;
        mHandler.removeCallbacks(mSearchRunnable);
        mHandler.postDelayed(mSearchRunnable, SEARCH_DELAY_MS);
    }

    /**
     * Forgets the text and the results.
     */
    public void clearSearch() {
        mHandler.removeCallbacks(mSearchRunnable);
        // Replies of a search already sent now fail the generation check and are ignored.
        mSearchGeneration++;
        mText = null;
        if (mAdapter != null) {
            mAdapter.clear();
        }
        if (mLoadingView != null) {
            mLoadingView.stopLoading();
        }
        showEmpty(R.string.global_search_hint);
    }

    private void search() {
        // The Handler or a retry can call this after the view was destroyed.
        if (getView() == null) {
            return;
        }
        // Captured by the reply handlers, which compare it with the field to spot a newer search.
        final int generation = ++mSearchGeneration;
        mAdapter.clear();

        // Blank text, such as "  ", shows the hint and sends no request.
        final String text = mText != null ? mText.trim() : "";
        if (text.isEmpty()) {
            mLoadingView.stopLoading();
            showEmpty(R.string.global_search_hint);
            return;
        }

        mEmptyText.setVisibility(View.GONE);
        mLoadingView.startLoading();

        final String pickingModel = HomeActivityCodeHandlerUtil.MODEL_PICKING;
        final String batchModel = HomeActivityCodeHandlerUtil.getBatchModel();
        final String productModel = HomeActivityCodeHandlerUtil.MODEL_PRODUCT;

        List<Object> productTerms = new ArrayList<>();
        productTerms.add(OEDomain.iLike("name", text));
        productTerms.add(OEDomain.iLike("default_code", text));
        productTerms.add(OEDomain.iLike("barcode", text));
        List<Object> productDomain = new ArrayList<>();
        // A product matches when any one of the three terms, joined by OEDomain.or, matches.
        Collections.addAll(productDomain, OEDomain.or(productTerms));

        final List<Query> queries = new ArrayList<>();
        queries.add(new Query(pickingModel, R.string.global_search_section_transfers, nameDomain(pickingModel, text)));
        queries.add(new Query(batchModel, R.string.global_search_section_batches, nameDomain(batchModel, text)));
        queries.add(new Query(productModel, R.string.global_search_section_products, productDomain));

        // One-element arrays, because the anonymous handlers cannot assign to captured locals; the
        // counter starts at 3.
        final int[] pending = {queries.size()};
        final boolean[] failed = {false};
        for (final Query query : queries) {
            // The requests run concurrently and may reply in any order; each Query keeps its own
            // records, so the sections stay in order.
            ErpService.getInstance().getDataService().loadData(query.model,
                    HomeActivityCodeHandlerUtil.getFields(query.model), null, query.domain,
                    new ErpPageController(0, RESULTS_PER_MODEL, ""),
                    new JsonResponseHandler<ErpDataResponse>(true) {
                        @Override
                        public void onSuccess(ErpDataResponse response) {
                            // A stale reply returns without counting down; its counter belongs to
                            // the older search, which is never shown.
                            if (generation != mSearchGeneration) {
                                return;
                            }
                            if (response.getResult() != null && response.getResult().getRecords() != null) {
                                query.records.addAll(response.getResult().getRecords());
                            }
                            done();
                        }

                        @Override
                        public void onFail(ErpBaseResponse response) {
                            // A model the server does not have is left out of the results.
                            if (generation != mSearchGeneration) {
                                return;
                            }
                            done();
                        }

                        @Override
                        public void onFailure(Throwable t, String errorMessage) {
                            if (generation != mSearchGeneration) {
                                return;
                            }
                            // Marks that the server could not be reached; this matters only if no
                            // records arrive at all.
                            failed[0] = true;
                            done();
                        }

                        private void done() {
                            pending[0]--;
                            // For example, transfers returning 2 records, batches failing with
                            // onFail and products returning none lead to 2 rows and no error.
                            if (pending[0] == 0) {
                                showResults(queries, failed[0]);
                            }
                        }
                    }, true);
        }
    }

    /**
     * Matches the name and, when HomeActivityCodeHandlerUtil gives an open-state term for the
     * model, keeps only open records.
     */
    private static List<Object> nameDomain(String model, String text) {
        List<Object> domain = new ArrayList<>();
        domain.add(OEDomain.iLike("name", text));
        Object[] stateTerm = HomeActivityCodeHandlerUtil.getOpenStateDomain(model);
        if (stateTerm != null) {
            domain.add(stateTerm);
        }
        return domain;
    }

    private void showResults(List<Query> queries, boolean failed) {
        if (getView() == null) {
            return;
        }
        List<Result> results = new ArrayList<>();
        for (Query query : queries) {
            for (ErpRecord record : query.records) {
                results.add(new Result(query.model, query.sectionRes, record));
            }
        }
        // Records from the other requests are still listed when only some requests failed.
        if (results.isEmpty() && failed) {
            // Nothing came back because the server could not be reached: offer a retry.
            mLoadingView.showError(R.string.network_error_network, this::search);
            return;
        }
        mLoadingView.stopLoading();
        // ArrayAdapter.addAll also refreshes the list.
        mAdapter.addAll(results);
        if (results.isEmpty()) {
            showEmpty(R.string.global_search_nothing_found);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    private void showEmpty(int textRes) {
        // The view can be missing when clearSearch is called before onCreateView or after
        // onDestroyView.
        if (mEmptyText != null) {
            mEmptyText.setText(textRes);
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One model's request: its section label, its domain and the records its reply brought.
     */
    private static final class Query {
        final String model;
        final int sectionRes;
        final List<Object> domain;
        final List<ErpRecord> records = new ArrayList<>();

        Query(String model, int sectionRes, List<Object> domain) {
            this.model = model;
            this.sectionRes = sectionRes;
            this.domain = domain;
        }
    }

    private static final class Result {
        final String model;
        final int sectionRes;
        final ErpRecord record;

        Result(String model, int sectionRes, ErpRecord record) {
            this.model = model;
            this.sectionRes = sectionRes;
            this.record = record;
        }
    }

    /**
     * Rows of two lines: the record's name, then its kind.
     */
    private final class ResultAdapter extends ArrayAdapter<Result> {

        ResultAdapter() {
            // requireContext throws when the fragment is not attached; the adapter is only built
            // in onCreateView. text1 is the field that ArrayAdapter's own getView fills.
            super(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Result result = getItem(position);
            TextView title = view.findViewById(android.R.id.text1);
            TextView subtitle = view.findViewById(android.R.id.text2);
            if (result != null) {
                // The display name is preferred; a record without one shows its name.
                String name = result.record.getDisplayName();
                if (ValueHelper.isEmpty(name)) {
                    name = result.record.getName();
                }
                title.setText(name);
                subtitle.setText(result.sectionRes);
            }
            return view;
        }
    }
}
