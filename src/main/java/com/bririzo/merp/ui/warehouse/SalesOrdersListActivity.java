/*
 * Shows the orders of the model given by the OrderType extra, loaded in one search request that
 * excludes cancelled ones and sorts by order date and then by id, newest first. Rows are drawn by
 * a RowBinder that builds the title, subtitle and state text from the fields in FIELDS. A tap, or
 * a scanned reference that matches a loaded row, opens that record's form. Pull-to-refresh, the
 * reload button and onCreate all call load.
 */
package com.bririzo.merp.ui.warehouse;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ScannerActivity;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.warehouse.model.OrderType;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The sales or purchase orders (extra {@link #EXTRA_ORDER_TYPE}, an {@link OrderType}) that are
 * not cancelled, newest first; a tap opens the order's form. A scanned order reference opens that
 * order.
 */
public class SalesOrdersListActivity extends ScannerActivity {
    /**
     * Holds a serialized OrderType; when it is missing the screen shows sales orders.
     */
    public static final String EXTRA_ORDER_TYPE = "SalesOrdersListActivity.EXTRA_ORDER_TYPE";

    /**
     * These fields are read; the binder uses the name, partner, date, amount, currency and state.
     */
    private static final String[] FIELDS = {"id", "name", "display_name", "partner_id", "date_order",
            "amount_total", "currency_id", "state", "origin"};

    private OrderType mOrderType;
    private LoadingView mLoadingView;
    private SwipeRefreshLayout mSwipeRefresh;
    private TextView mEmptyText;
    private WarehouseRecordAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse_list);
        setDisplayHomeEnabled(true);

        mOrderType = (OrderType) getIntent().getSerializableExtra(EXTRA_ORDER_TYPE);
        if (mOrderType == null) {
            mOrderType = OrderType.SALES;
        }
        setActionBarTitle(getString(mOrderType == OrderType.PURCHASE
                ? R.string.orders_list_title_purchase : R.string.orders_list_title_sales));

        mLoadingView = findViewById(R.id.loading_view);
        mLoadingView.setOnReloadClickListener(v -> load());
        mSwipeRefresh = findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(this::load);
        mEmptyText = findViewById(R.id.empty_text);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The title is the order reference.
        mAdapter = new WarehouseRecordAdapter(new WarehouseRecordAdapter.RowBinder() {
            @Override
            public String getTitle(ErpRecord record) {
                return record.getStringValue("name");
            }

            @Override
            public String getSubtitle(ErpRecord record) {
                ErpIdPair partner = record.getErpIdPair("partner_id");
                // The subtitle joins the partner name and the formatted order date with " · ".
                // When either one is missing, only the other is shown, and with neither it is
                // empty.
                StringBuilder text = new StringBuilder(partner != null && partner.getValue() != null ? partner.getValue() : "");
                // The date is added only if the translation returns a non-empty String.
                Object date = ValueHelper.applyDateTimeTranslation(SalesOrdersListActivity.this,
                        record.get("date_order"), com.bririzo.merp.ui.util.ErpFieldType.DATE_TIME);
                if (date instanceof String && !((String) date).isEmpty()) {
                    if (text.length() > 0) {
                        text.append(" · ");
                    }
                    text.append((String) date);
                }
                return text.toString();
            }

            @Override
            public String getState(ErpRecord record) {
                ErpIdPair currency = record.getErpIdPair("currency_id");
                // The amount text is combined with the currency name, or an empty string, and the
                // raw state value, or an empty string, in one format string.
                String amount = ValueHelper.floatToString(ValueHelper.dataToFloat(record.get("amount_total")));
                return getString(R.string.orders_list_amount_state, amount,
                        currency != null && currency.getValue() != null ? currency.getValue() : "",
                        ValueHelper.dataToString(record.get("state"), ""));
            }

            @Override
            public void onClick(ErpRecord record) {
                // Opens the form of the order model that matches the order type.
                WarehouseRecordAdapter.openRecordForm(SalesOrdersListActivity.this, mOrderType.getModel(), record.getId());
            }
        });
        list.setAdapter(mAdapter);
        load();
    }

    private void load() {
        // A pull-to-refresh already shows its own spinner, so the loading view starts only for
        // other loads.
        if (!mSwipeRefresh.isRefreshing()) {
            mLoadingView.startLoading();
        }
        // The empty text is hidden while loading and shown again only if the search returns no
        // records.
        mEmptyText.setVisibility(View.GONE);
        List<Object> domain = new ArrayList<>();
        // A single condition that excludes cancelled orders.
        domain.add(new Object[]{"state", "!=", "cancel"});
        ErpService.getInstance().getDataService().loadSearchData(mOrderType.getModel(), ErpRecord.fields(FIELDS), null,
                new ErpPageController(0, 0, "date_order desc, id desc"), domain,
                new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<ErpRecord> records = response.getResult().getRecords();
                        // The rows are replaced with the result, and both loading indicators stop.
                        mAdapter.setData(records);
                        mSwipeRefresh.setRefreshing(false);
                        mLoadingView.stopLoading();
                        mEmptyText.setVisibility(ValueHelper.isEmpty(records) ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        // Both failure paths stop the pull spinner and call stopLoading(true).
                        super.onFail(response);
                        mSwipeRefresh.setRefreshing(false);
                        mLoadingView.stopLoading(true);
                    }

                    @Override
                    public void onFailure(Throwable error, String message) {
                        super.onFailure(error, message);
                        mSwipeRefresh.setRefreshing(false);
                        mLoadingView.stopLoading(true);
                    }
                }, true);
    }

    /**
     * A scanned order reference opens that order.
     */
    @Override
    public void onScan(String code) {
        // Only rows already loaded are searched, comparing the reference without regard to case;
        // the first match opens.
        for (ErpRecord record : mAdapter.getItems()) {
            if (code.equalsIgnoreCase(record.getStringValue("name"))) {
                WarehouseRecordAdapter.openRecordForm(this, mOrderType.getModel(), record.getId());
                return;
            }
        }
        // No loaded order has that reference.
        DialogUtil.showWrongToast(this, getString(R.string.toast_format_no_items_found_for_barcode, code));
    }
}
