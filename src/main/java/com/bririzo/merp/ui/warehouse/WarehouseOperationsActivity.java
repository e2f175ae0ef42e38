/*
 * Shows a two-level list: warehouse operation types, then the transfers of one chosen type. Each
 * resume calls reload, and mSelectedType decides what it fetches. With no type selected, loadTypes
 * stores the types in mPickingTypes and showTypes groups them into header and type rows. Tapping a
 * type sets mSelectedType and loadPickings fetches that type's transfers, and Back clears the
 * selection again. The type list, transfer search and scan search all share mPickingTypes, the
 * saved filter and the state conditions from pickingStateDomain; findType also relies on
 * mPickingTypes to resolve a transfer's type.
 */
package com.bririzo.merp.ui.warehouse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bririzo.merp.R;
import com.bririzo.merp.enterprise.DeviceUtil;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ScannerActivity;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.warehouse.adapters.OperationsListAdapter;
import com.bririzo.merp.ui.warehouse.adapters.StockPickingNewRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.adapters.TransferPickingListener;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.VentorFilterSettings;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;
import com.bririzo.merp.ui.warehouse.remote.WarehouseService;
import com.bririzo.merp.ui.warehouse.util.ListType;
import com.bririzo.merp.ui.warehouse.util.StockPickingState;
import com.bririzo.merp.ui.warehouse.views.OperationsItem;
import com.bririzo.merp.ui.warehouse.views.StockPickingFilter;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Warehouse operations: the operation types grouped by warehouse with their counters; a type
 * lists its open transfers, a transfer opens its details. A scanned transfer reference opens that
 * transfer. The user's warehouse-operations filter (if set) chooses the types and states shown.
 */
public class WarehouseOperationsActivity extends ScannerActivity {
    /**
     * Model queried by both the transfer list and the scan lookup.
     */
    private static final String MODEL_PICKING = "stock.picking";
    /**
     * States left out when the saved filter picks no states; passed whole as the value of a "not
     * in" condition.
     */
    private static final String[] CLOSED_STATES = {"done", "cancel"};

    private LoadingView mLoadingView;
    private SwipeRefreshLayout mSwipeRefresh;
    private ListView mOperationsList;
    private RecyclerView mPickingsList;
    private TextView mEmptyText;

    /**
     * Replaced by a new list on each successful type load. getFilter and findType both read it, so
     * before the first load it is empty and findType finds nothing.
     */
    private List<StockPickingType> mPickingTypes = new ArrayList<>();
    /**
     * Null while the type list is shown, set while one type's transfers are shown. reload,
     * onBackPressed and the stale-response check in loadPickings all branch on it.
     */
    private StockPickingType mSelectedType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse_operations);
        setDisplayHomeEnabled(true);
        setActionBarTitle(getString(R.string.warehouse_operations_title));

        mLoadingView = findViewById(R.id.loading_view);
        mLoadingView.setOnReloadClickListener(v -> reload());
        mSwipeRefresh = findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(this::reload);
        mEmptyText = findViewById(R.id.empty_text);
        mOperationsList = findViewById(R.id.operations_list);
        // Only TypeItem rows react; warehouse header rows fail the instanceof check and do
        // nothing.
        mOperationsList.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof TypeItem) {
                openType(((TypeItem) item).mType);
            }
        });
        mPickingsList = findViewById(R.id.pickings_list);
        mPickingsList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onResume() {
        // onResume also follows onCreate, so the reload below is the first load too.
        super.onResume();
        // Coming back from a transfer shows the new counters and states.
        reload();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.warehouse_operations_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem scan = menu.findItem(R.id.id_menu_scan);
        if (scan != null) {
            // The camera is offered where no hardware scanner is.
            scan.setVisible(!DeviceUtil.isHaveScanner(this));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.id_menu_scan) {
            scanWithCamera();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first returns from a type's transfers to the type list. showTypes rebuilds it from
        // the types already held, without a network call.
        if (mSelectedType != null) {
            mSelectedType = null;
            showTypes();
            return;
        }
        super.onBackPressed();
    }

    private void reload() {
        // Refreshes whichever level is on screen: a pull or a retry while transfers are shown
        // reloads only those transfers.
        if (mSelectedType != null) {
            loadPickings(mSelectedType);
        } else {
            loadTypes();
        }
    }

    private void startLoading() {
        // A pull-to-refresh already shows its own spinner, so the full loading view starts only
        // for other loads. The empty text stays hidden until a result arrives.
        if (!mSwipeRefresh.isRefreshing()) {
            mLoadingView.startLoading();
        }
        mEmptyText.setVisibility(View.GONE);
    }

    private void stopLoading(boolean error, int count) {
        mSwipeRefresh.setRefreshing(false);
        mLoadingView.stopLoading(error);
        // Empty text shows only on success with nothing to list: an error with count 0 hides it, a
        // success with count 0 shows it.
        mEmptyText.setVisibility(!error && count == 0 ? View.VISIBLE : View.GONE);
    }

    private StockPickingFilter getFilter() {
        // Settings are resolved against the types loaded so far.
        VentorFilterSettings settings = ErpPreference.getVentorFilterSettings(this, mPickingTypes);
        return settings != null ? settings.getWarehouseOperationsFilter() : null;
    }

    //region Operation types

    private void loadTypes() {
        startLoading();
        WarehouseService.shared().loadStockTypes(new FailHandler<ErpDataResponse>(() -> stopLoading(true, 0)) {
            @Override
            public void onSuccess(ErpDataResponse response) {
                // Each type record carries its counters, so a reload brings fresh ready, waiting
                // and late numbers.
                mPickingTypes = new ArrayList<>();
                for (ErpRecord record : response.getResult().getRecords()) {
                    mPickingTypes.add(new StockPickingType(record));
                }
                // If a type was opened while this request ran, the transfer list stays on screen.
                // The new types are still kept for findType and the filter.
                if (mSelectedType == null) {
                    showTypes();
                }
            }
        }, true);
    }

    private void showTypes() {
        setActionBarTitle(getString(R.string.warehouse_operations_title));
        StockPickingFilter filter = getFilter();
        // A filter with no chosen type ids counts as no filter, so every type is shown.
        boolean filtered = filter != null && !filter.getPickingTypeIds().isEmpty();

        // LinkedHashMap keeps warehouses in order of first appearance. For example, types A in
        // WH1, B in WH2 and C in WH1 give WH1 with A and C, then WH2 with B.
        Map<String, List<StockPickingType>> byWarehouse = new LinkedHashMap<>();
        for (StockPickingType type : mPickingTypes) {
            if (filtered && !filter.isSelected(type)) {
                continue;
            }
            // Types with no warehouse, or a warehouse with no name, all fall under one fallback
            // heading.
            String warehouse = type.getWarehouse() != null && type.getWarehouse().getValue() != null
                    ? type.getWarehouse().getValue() : getString(R.string.warehouse_operations_no_warehouse);
            List<StockPickingType> types = byWarehouse.get(warehouse);
            if (types == null) {
                types = new ArrayList<>();
                byWarehouse.put(warehouse, types);
            }
            types.add(type);
        }
        List<OperationsItem> items = new ArrayList<>();
        int count = 0;
        for (Map.Entry<String, List<StockPickingType>> entry : byWarehouse.entrySet()) {
            items.add(new HeaderItem(entry.getKey()));
            for (StockPickingType type : entry.getValue()) {
                items.add(new TypeItem(type));
                // Only type rows are counted, not headers, and this count decides the empty text.
                count++;
            }
        }
        mOperationsList.setAdapter(new OperationsListAdapter(this, items));
        mOperationsList.setVisibility(View.VISIBLE);
        mPickingsList.setVisibility(View.GONE);
        stopLoading(false, count);
    }

    //endregion

    //region Transfers of a type

    private void openType(StockPickingType type) {
        mSelectedType = type;
        setActionBarTitle(type.getDisplayName());
        loadPickings(type);
    }

    /**
     * Builds the state part of a transfer search. If the filter names states, only those are
     * matched; otherwise done and cancelled transfers are left out. With no filter the result is
     * one condition: state not in done, cancel.
     */
    private List<Object> pickingStateDomain() {
        List<Object> domain = new ArrayList<>();
        StockPickingFilter filter = getFilter();
        List<String> states = new ArrayList<>();
        if (filter != null) {
            for (StockPickingState state : filter.getStates()) {
                states.add(state.getValue());
            }
        }
        if (states.isEmpty()) {
            domain.add(new Object[]{"state", "not in", CLOSED_STATES});
        } else {
            domain.add(OEDomain.in("state", states));
        }
        // A fresh list on each call, so callers can append their own conditions.
        return domain;
    }

    private void loadPickings(StockPickingType type) {
        startLoading();
        List<Object> domain = pickingStateDomain();
        // The type condition joins the state condition in the same domain list.
        domain.add(OEDomain.eq("picking_type_id", type.getId()));
        ErpService.getInstance().getDataService().loadSearchData(MODEL_PICKING,
                StockPicking.fields(StockPicking.getFields()), null,
                new ErpPageController(0, 0, "scheduled_date asc, id asc"), domain,
                new FailHandler<ErpDataResponse>(() -> stopLoading(true, 0)) {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        // Drops a response for a type no longer selected, for example when the
                        // user went back or opened another type before it returned. Compared by
                        // reference to the object openType stored.
                        if (mSelectedType != type) {
                            return;
                        }
                        List<StockPicking> pickings = new ArrayList<>();
                        for (ErpRecord record : response.getResult().getRecords()) {
                            pickings.add(new StockPicking(record));
                        }
                        showPickings(pickings);
                    }
                }, true);
    }

    private void showPickings(List<StockPicking> pickings) {
        // A tap, a long tap and any action all just open the transfer; actionId is not used.
        mPickingsList.setAdapter(new StockPickingNewRecyclerAdapter(ListType.BATCH_PICKING, this, pickings,
                new TransferPickingListener<StockPicking>() {
                    @Override
                    public void onItemClick(StockPicking picking, boolean longClick) {
                        openPicking(picking);
                    }

                    @Override
                    public void onPerformAction(StockPicking picking, int actionId) {
                        openPicking(picking);
                    }
                }));
        mOperationsList.setVisibility(View.GONE);
        mPickingsList.setVisibility(View.VISIBLE);
        stopLoading(false, pickings.size());
    }

    private void openPicking(StockPicking picking) {
        // Prefers the type named on the transfer itself and falls back to the selected type when
        // that type is not among the loaded ones.
        StockPickingType type = findType(picking);
        startActivity(StockPickingDetailsActivity.newInstance(this, type != null ? type : mSelectedType, picking.getId()));
    }

    /**
     * Matches the transfer's type key against the loaded type ids. Returns null when the transfer
     * has no type or no loaded type matches.
     */
    private StockPickingType findType(StockPicking picking) {
        if (picking.getPickingType() == null) {
            return null;
        }
        for (StockPickingType type : mPickingTypes) {
            if (ValueHelper.eq(type.getId(), picking.getPickingType().getKey())) {
                return type;
            }
        }
        return null;
    }

    //endregion

    /**
     * A scanned transfer reference opens that transfer.
     */
    @Override
    public void onScan(final String code) {
        // Uses the same state conditions as the list, so with no state filter a done or cancelled
        // transfer is not found by scanning.
        List<Object> domain = pickingStateDomain();
        // The scanned code must equal the transfer name exactly; only the first record returned is
        // used.
        domain.add(OEDomain.eq("name", code));
        ErpService.getInstance().getDataService().loadSearchData(MODEL_PICKING,
                StockPicking.fields(StockPicking.getFields()), null, new ErpPageController(0, 1, ""), domain,
                new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<ErpRecord> records = response.getResult().getRecords();
                        if (ValueHelper.isEmpty(records)) {
                            DialogUtil.showWrongToast(WarehouseOperationsActivity.this,
                                    getString(R.string.toast_format_no_items_found_for_barcode, code));
                            return;
                        }
                        StockPicking picking = new StockPicking(records.get(0));
                        StockPickingType type = findType(picking);
                        // A transfer whose type is not among the loaded types, for example before
                        // the first type load, gets the same "not found" toast.
                        if (type == null) {
                            DialogUtil.showWrongToast(WarehouseOperationsActivity.this,
                                    getString(R.string.toast_format_no_items_found_for_barcode, code));
                            return;
                        }
                        startActivity(StockPickingDetailsActivity.newInstance(WarehouseOperationsActivity.this,
                                type, picking.getId()));
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        // The default failure handling runs first, then the same toast as for no
                        // match, so every failed scan ends with that message.
                        super.onFail(response);
                        DialogUtil.showWrongToast(WarehouseOperationsActivity.this,
                                getString(R.string.toast_format_no_items_found_for_barcode, code));
                    }
                }, true);
    }

    /**
     * A warehouse title row.
     */
    private static class HeaderItem implements OperationsItem {
        private final String mTitle;

        HeaderItem(String title) {
            mTitle = title;
        }

        @Override
        public int getViewType() {
            // The ordinal is the view type the adapter receives. Header rows only reuse a
            // convertView from another header, so the cast below finds the header title view.
            return OperationsListAdapter.RowType.HEADER_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one, and inflates a new row only when none is
            // given.
            View view = convertView != null ? convertView
                    : inflater.inflate(R.layout.list_item_operation_header, parent, false);
            ((TextView) view.findViewById(R.id.operation_header_title)).setText(mTitle);
            return view;
        }
    }

    /**
     * An operation type row with its counters.
     */
    private static class TypeItem implements OperationsItem {
        private final StockPickingType mType;

        TypeItem(StockPickingType type) {
            mType = type;
        }

        @Override
        public int getViewType() {
            return OperationsListAdapter.RowType.TEXT_ITEM.ordinal();
        }

        @Override
        public View getView(LayoutInflater inflater, int position, View convertView, ViewGroup parent) {
            // Reused rows get both name and counters reset, so no values carry over from an
            // earlier type.
            View view = convertView != null ? convertView
                    : inflater.inflate(R.layout.list_item_operation_type, parent, false);
            ((TextView) view.findViewById(R.id.operation_type_name)).setText(mType.getName());
            // Counters fill the format in a fixed order: ready, then waiting, then late.
            String counts = view.getContext().getString(R.string.warehouse_operations_counts,
                    mType.getReadyCount(), mType.getWaitingCount(), mType.getLateCount());
            ((TextView) view.findViewById(R.id.operation_type_counts)).setText(counts);
            return view;
        }
    }
}
