/*
 * A single screen fills one RecyclerView from one of three loaders, chosen by the list type read
 * from the intent. load() runs on every resume, on pull-to-refresh and from the reload button, and
 * dispatches to loadWaves, loadProductions or loadQuants. Each loader ends in onLoaded after a
 * successful read, or in onLoadFailed through ListHandler, and both stop the spinners. Wave lists
 * keep one adapter across reloads, while record lists get a fresh WarehouseRecordAdapter on each
 * load. The Apply menu and scanning both read the adapter that holds the latest load, so they act
 * on the rows currently shown.
 */
package com.bririzo.merp.ui.warehouse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.bririzo.merp.R;
import com.bririzo.merp.model.action.ActionUtil;
import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ScannerActivity;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.warehouse.adapters.TransferPickingListener;
import com.bririzo.merp.ui.warehouse.adapters.UtiresWaveListRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.analytics.ia.EntryPoint;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.StockPickingWave;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;
import com.bririzo.merp.ui.warehouse.remote.InventoryService;
import com.bririzo.merp.ui.warehouse.remote.WarehouseService;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.ui.warehouse.util.ListType;
import com.bririzo.merp.util.GsonHelper;
import com.bririzo.merp.util.ValueHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The warehouse lists by {@link ListType}: open batches, waves or clusters (tap opens the
 * batch/wave screen, the card menu opens, prints or closes it), open manufacturing orders of the
 * given operation types, and the stock counted in the inventory of servers 15 and later (tap a
 * quant to count it, Apply sets the counted quants' stock to the count). Pull to refresh reloads;
 * a scanned code opens the batch/wave or record of that name.
 */
public class ListActivity extends ScannerActivity {
    /**
     * Intent extra keys read in onCreate. A missing list type falls back to batch picking; the
     * entry point, type ids and picking type may stay null.
     */
    public static final String EXTRA_LIST_TYPE = "ListActivity.EXTRA_LIST_TYPE";
    public static final String EXTRA_ENTRY_POINT = "ListActivity.EXTRA_ENTRY_POINT";
    public static final String EXTRA_TYPE_IDS = "ListActivity.EXTRA_TYPE_IDS";
    public static final String EXTRA_PICKING_TYPE = "ListActivity.EXTRA_PICKING_TYPE";

    private static final String MODEL_PRODUCTION = "mrp.production";
    private static final String MODEL_QUANT = "stock.quant";
    /**
     * States that openStateTerm excludes, so done or cancelled batches and orders never appear in
     * the wave or manufacturing lists.
     */
    private static final String[] CLOSED_STATES = {"done", "cancel"};
    /**
     * Most quants read for the inventory list at once.
     */
    private static final int QUANT_LIMIT = 200;
    /**
     * Quant fields for the counted quantity and its set flag. The flag decides which rows Apply
     * sends and which value the count dialog starts from.
     */
    private static final String QUANT_COUNTED = "inventory_quantity";
    private static final String QUANT_COUNTED_SET = "inventory_quantity_set";
    /**
     * Id of the Apply item, which is added to the menu only for the inventory list.
     */
    private static final int MENU_APPLY = 1;

    private ListType mListType;
    private EntryPoint mEntryPoint;
    /**
     * Operation type ids to filter by. When this is null or empty, waves are not filtered by type
     * and productions fall back to mPickingType.
     */
    private ArrayList<ErpId> mTypeIds;
    private StockPickingType mPickingType;

    private LoadingView mLoadingView;
    private SwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRecyclerView;
    private TextView mEmptyText;

    /**
     * Only one of these adapters is attached at a time. mRecordAdapter is replaced on every record
     * load, while mWaveAdapter is built once and refilled.
     */
    private UtiresWaveListRecyclerAdapter mWaveAdapter;
    private WarehouseRecordAdapter mRecordAdapter;

    /**
     * The list of the given type.
     */
    public static Intent newInstance(Context context, ListType type) {
        Intent intent = new Intent(context, ListActivity.class);
        intent.putExtra(EXTRA_LIST_TYPE, type);
        return intent;
    }

    /**
     * The list of the given type, opened from the given entry point.
     */
    public static Intent newInstance(Context context, ListType type, EntryPoint entryPoint) {
        Intent intent = newInstance(context, type);
        intent.putExtra(EXTRA_ENTRY_POINT, entryPoint);
        return intent;
    }

    /**
     * The list of the given type limited to the given operation types.
     */
    public static Intent newInstance(Context context, ListType type, ArrayList<ErpId> typeIds, StockPickingType pickingType) {
        // Both extras go together. loadProductions prefers the id list and uses the picking type
        // only when the list is empty.
        Intent intent = newInstance(context, type);
        intent.putExtra(EXTRA_TYPE_IDS, typeIds);
        intent.putExtra(EXTRA_PICKING_TYPE, pickingType);
        return intent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warehouse_list);
        setDisplayHomeEnabled(true);

        Intent intent = getIntent();
        // A missing type becomes batch picking, which is also what the default branches in titleOf
        // and load handle.
        mListType = (ListType) intent.getSerializableExtra(EXTRA_LIST_TYPE);
        if (mListType == null) {
            mListType = ListType.BATCH_PICKING;
        }
        mEntryPoint = (EntryPoint) intent.getSerializableExtra(EXTRA_ENTRY_POINT);
        // This is the unchecked cast the method annotation suppresses. It expects the
        // ArrayList<ErpId> that the third newInstance puts.
        mTypeIds = (ArrayList<ErpId>) intent.getSerializableExtra(EXTRA_TYPE_IDS);
        mPickingType = (StockPickingType) intent.getSerializableExtra(EXTRA_PICKING_TYPE);

        setActionBarTitle(getString(titleOf(mListType)));

        mLoadingView = findViewById(R.id.loading_view);
        // Both the error view's reload button and pull-to-refresh run the same load. The first
        // load comes from onResume, not from here.
        mLoadingView.setOnReloadClickListener(v -> load());
        mSwipeRefresh = findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(this::load);
        mEmptyText = findViewById(R.id.empty_text);
        mRecyclerView = findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onResume() {
        // onCreate only wires the views, so the very first read of the list also happens in this
        // method.
        super.onResume();
        // Coming back from a batch or an order shows its new state.
        load();
    }

    /**
     * Each type gets its own title, and batch picking shares the default branch.
     */
    private static int titleOf(ListType type) {
        switch (type) {
            case PICKING_WAVE:
                return R.string.warehouse_list_title_wave;
            case CLUSTER_PICKING:
                return R.string.warehouse_list_title_cluster;
            case MANUFACTURING:
                return R.string.warehouse_list_title_manufacturing;
            case INVENTORY_ODOO_15:
                return R.string.warehouse_list_title_inventory;
            default:
                return R.string.warehouse_list_title_batch;
        }
    }

    public ListType getListType() {
        return mListType;
    }

    public EntryPoint getEntryPoint() {
        return mEntryPoint;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Because Apply is added only for the inventory list, onOptionsItemSelected can see
        // MENU_APPLY only there.
        if (mListType == ListType.INVENTORY_ODOO_15) {
            menu.add(Menu.NONE, MENU_APPLY, Menu.NONE, R.string.ii_apply_action).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, such as home, are handled by the base class.
        if (item.getItemId() != MENU_APPLY) {
            return super.onOptionsItemSelected(item);
        }
        // Collects the ids of shown quants whose count flag is true. For example, three rows
        // flagged true, false, true send two ids. With no record adapter yet, the list is empty
        // and the confirm dialog still opens.
        List<ErpId> counted = new ArrayList<>();
        for (ErpRecord quant : mRecordAdapter != null ? mRecordAdapter.getItems() : new ArrayList<ErpRecord>()) {
            if (quant.getBooleanValue(QUANT_COUNTED_SET)) {
                counted.add(quant.getId());
            }
        }
        // Nothing is applied until the user confirms. load is passed to applyQuants as its
        // callback so the rows can be reread.
        DialogUtil.confirmDialog(this)
                .setTitle(R.string.label_validate_inventory)
                .setMessage(R.string.validate_inventory_mess)
                .setOkAction(R.string.validate, () -> InventoryService.applyQuants(this, counted, this::load))
                .show();
        return true;
    }

    /**
     * These are the three types served by the wave adapter. onScan uses this to choose which
     * adapter to search.
     */
    private boolean isWaveList() {
        return mListType == ListType.BATCH_PICKING || mListType == ListType.PICKING_WAVE
                || mListType == ListType.CLUSTER_PICKING;
    }

    /**
     * Reads the list from the server.
     */
    private void load() {
        // A pull-to-refresh already shows its own indicator, so the full loading view starts only
        // for other loads.
        if (!mSwipeRefresh.isRefreshing()) {
            mLoadingView.startLoading();
        }
        // The empty text hides while loading. onLoaded shows it again only when zero rows come
        // back.
        mEmptyText.setVisibility(View.GONE);
        switch (mListType) {
            case MANUFACTURING:
                loadProductions();
                break;
            case INVENTORY_ODOO_15:
                loadQuants();
                break;
            default:
                loadWaves();
                break;
        }
    }

    private void onLoaded(int count) {
        mSwipeRefresh.setRefreshing(false);
        mLoadingView.stopLoading();
        // The empty text shows only for a count of zero. For example, 0 waves shows it and 3 hides
        // it.
        mEmptyText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    private void onLoadFailed() {
        mSwipeRefresh.setRefreshing(false);
        // Stops both indicators. Unlike onLoaded, this passes true to stopLoading and leaves the
        // empty text hidden.
        mLoadingView.stopLoading(true);
    }

    /**
     * Base for the three load handlers. Every failure goes to onLoadFailed, so each subclass
     * implements only onSuccess.
     */
    private abstract class ListHandler extends FailHandler<ErpDataResponse> {
        ListHandler() {
            super(() -> onLoadFailed());
        }
    }

    private static Object[] openStateTerm() {
        // A domain term that keeps records whose state is neither done nor cancel. It is built
        // fresh on each call.
        return new Object[]{"state", "not in", CLOSED_STATES};
    }

    //region Batches, waves, clusters

    private void loadWaves() {
        String model = StockPickingWave.getModel();
        List<Object> domain = new ArrayList<>();
        domain.add(openStateTerm());
        // Servers that keep waves in the batch model tell them apart by is_wave.
        if (FieldsProvider.getInstance().isContainsField(model, "is_wave")) {
            // Only the wave list asks for is_wave true. The batch and cluster lists both ask for
            // false.
            domain.add(OEDomain.eq("is_wave", mListType == ListType.PICKING_WAVE));
        }
        // The type filter is added only when ids were passed and the model actually has the field.
        if (!ValueHelper.isEmpty(mTypeIds) && FieldsProvider.getInstance().isContainsField(model, "picking_type_id")) {
            domain.add(OEDomain.in("picking_type_id", mTypeIds));
        }
        // Reads the open records ordered newest first, by id descending. Unlike loadQuants, it
        // passes 0 where that method passes QUANT_LIMIT.
        ErpService.getInstance().getDataService().loadSearchData(model,
                StockPickingWave.fields(StockPickingWave.getFields()), null,
                new ErpPageController(0, 0, "id desc"), domain, new ListHandler() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        // Each record is wrapped as a wave. showWaves runs before onLoaded, so the
                        // empty text matches the list just set.
                        List<StockPickingWave> waves = new ArrayList<>();
                        for (ErpRecord record : response.getResult().getRecords()) {
                            waves.add(new StockPickingWave(record));
                        }
                        showWaves(waves);
                        onLoaded(waves.size());
                    }
                }, true);
    }

    private void showWaves(List<StockPickingWave> waves) {
        // The adapter and its listener are built only once, and later loads replace its data. It
        // is reattached only when another adapter is on the view.
        if (mWaveAdapter == null) {
            mWaveAdapter = new UtiresWaveListRecyclerAdapter(this, waves, new TransferPickingListener<StockPickingWave>() {
                @Override
                public void onItemClick(StockPickingWave wave, boolean longClick) {
                    openWave(wave);
                }

                @Override
                public void onPerformAction(StockPickingWave wave, int actionId) {
                    // Print and close have their own handlers. Any other action id opens the wave,
                    // as a tap does.
                    switch (actionId) {
                        case UtiresWaveListRecyclerAdapter.ACTION_PRINT:
                            printWave(wave);
                            break;
                        case UtiresWaveListRecyclerAdapter.ACTION_CLOSE:
                            confirmCloseWave(wave);
                            break;
                        default:
                            openWave(wave);
                            break;
                    }
                }
            });
            mRecyclerView.setAdapter(mWaveAdapter);
        } else {
            mWaveAdapter.setData(waves);
            if (mRecyclerView.getAdapter() != mWaveAdapter) {
                mRecyclerView.setAdapter(mWaveAdapter);
            }
        }
    }

    private void openWave(StockPickingWave wave) {
        Intent intent = new Intent(this, PickingWavesDetailActivity.class);
        // The wave id is sent as a long, and the current list type goes along with it to the
        // detail screen.
        intent.putExtra(PickingWavesDetailActivity.EXTRA_PICKING_WAVE_ID_PARAM, wave.getId().longValue());
        intent.putExtra(PickingWavesDetailActivity.EXTRA_LIST_TYPE, mListType);
        startActivity(intent);
    }

    /**
     * Runs the batch's print button and shows the report it returns.
     */
    private void printWave(final StockPickingWave wave) {
        // The dialog is hidden both in onSuccess and in onFinish, so it closes even when no
        // success arrives.
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_loading, this);
        ErpService.getInstance().getDataService().callButton(StockPickingWave.getModel(),
                Collections.singletonList(wave.getId()), "action_print", null,
                new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {
                    @Override
                    public void onSuccess(ErpGenericResponse<BaseAction> response) {
                        DialogUtil.hideDialog(dialog);
                        // A null response or a null result means there is no report, and the user
                        // gets a toast instead.
                        BaseAction action = response != null ? response.result : null;
                        if (action == null) {
                            Toast.makeText(ListActivity.this, R.string.warehouse_list_nothing_to_print, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The returned action runs in the context of this wave's record, with the
                        // session's user context.
                        ActiveActionContext context = new ActiveActionContext(wave.getId(), StockPickingWave.getModel(),
                                ErpService.getInstance().getSession().getUserContext());
                        ActionUtil.executeAction(ListActivity.this, action, wave, context);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        DialogUtil.hideDialog(dialog);
                    }
                });
    }

    private void confirmCloseWave(final StockPickingWave wave) {
        // The confirm message follows the list type. Batch picking and any other type use the
        // batch message.
        int message;
        switch (mListType) {
            case PICKING_WAVE:
                message = R.string.close_wave_message;
                break;
            case CLUSTER_PICKING:
                message = R.string.close_cluster_message;
                break;
            default:
                message = R.string.close_batch_message;
                break;
        }
        // On OK, the wave's user is assigned if needed first, and closeWave runs only through that
        // callback.
        DialogUtil.confirmDialog(this)
                .setTitle(wave.getName())
                .setMessage(message)
                .setOkAction(() -> WarehouseService.shared().assignWaveUserIfNeeded(this, wave.getId(),
                        () -> closeWave(wave)))
                .show();
    }

    /**
     * Marks the batch done; the wizards the server answers with are handled as for a transfer.
     */
    private void closeWave(final StockPickingWave wave) {
        // The shared validate-transfer handler receives this::load and an empty lambda as its two
        // callbacks, plus the progress dialog to close.
        ProgressDialog dialog = DialogUtil.showProgress(R.string.validate_transfer, this);
        JsonResponseHandler<ErpGenericResponse<BaseAction>> handler = WarehouseService.shared()
                .getValidateTransferHandler(this, this::load, () -> {
                }, dialog, null);
        // The wave id is sent as a long inside a mutable list of positional arguments.
        List<Object> args = new ArrayList<>(Collections.singletonList(wave.getId().longValue()));
        // The decorator changes only how the body is parsed: it reads it through the shared Gson
        // as a generic response with a BaseAction result.
        ErpService.getInstance().getDataService().callKW(StockPickingWave.getModel(), StockPickingWave.getActionDone(),
                args, new HashMap<>(), new ResponseHandlerDecorator<ErpGenericResponse<BaseAction>>(handler) {
                    @Override
                    public ErpGenericResponse<BaseAction> parseResponse(JsonReader reader) {
                        // A TypeToken is needed because the generic parameter of the response type
                        // is erased at runtime.
                        Type type = new TypeToken<ErpGenericResponse<BaseAction>>() {
                        }.getType();
                        return GsonHelper.getGson().fromJson(reader, type);
                    }
                }, true);
    }

    //endregion

    //region Manufacturing orders

    private void loadProductions() {
        List<Object> domain = new ArrayList<>();
        domain.add(openStateTerm());
        // A non-empty id list wins over the single picking type. With neither, open orders of
        // every type are listed.
        if (!ValueHelper.isEmpty(mTypeIds)) {
            domain.add(OEDomain.in("picking_type_id", mTypeIds));
        } else if (mPickingType != null) {
            domain.add(OEDomain.eq("picking_type_id", mPickingType.getId()));
        }
        // Only the fields the row binder below reads are requested, plus origin.
        ErpService.getInstance().getDataService().loadSearchData(MODEL_PRODUCTION,
                ErpRecord.fields(new String[]{"id", "name", "display_name", "product_id", "product_qty",
                        "product_uom_id", "state", "origin"}),
                null, new ErpPageController(0, 0, "id desc"), domain, new ListHandler() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        // Builds the rows: the order name as title, the product, quantity and unit
                        // as subtitle, and the raw state. A tap opens the order's form.
                        showRecords(response.getResult().getRecords(), new WarehouseRecordAdapter.RowBinder() {
                            @Override
                            public String getTitle(ErpRecord record) {
                                return record.getStringValue("name");
                            }

                            @Override
                            public String getSubtitle(ErpRecord record) {
                                // For example, product Chair, quantity 5 and unit Units give
                                // "Chair: ", then 5 formatted, a space, and "Units".
                                return joinQuantity(record.getErpIdPair("product_id"),
                                        record.get("product_qty"), record.getErpIdPair("product_uom_id"));
                            }

                            @Override
                            public String getState(ErpRecord record) {
                                return record.getStringValue("state");
                            }

                            @Override
                            public void onClick(ErpRecord record) {
                                WarehouseRecordAdapter.openRecordForm(ListActivity.this, MODEL_PRODUCTION, record.getId());
                            }
                        });
                    }
                }, true);
    }

    //endregion

    //region Inventory (15 and later: counted quants)

    private void loadQuants() {
        List<Object> domain = new ArrayList<>();
        // Keeps only quants in internal or transit locations, matched through the usage of the
        // quant's location.
        domain.add(OEDomain.in("location_id.usage", Arrays.asList("internal", "transit")));
        // Reads at most QUANT_LIMIT rows, sorted by location and then product, so quants past the
        // first 200 in that order are not listed.
        ErpService.getInstance().getDataService().loadSearchData(MODEL_QUANT,
                ErpRecord.fields(new String[]{"id", "product_id", "location_id", "lot_id", "package_id",
                        "quantity", QUANT_COUNTED, QUANT_COUNTED_SET, "product_uom_id"}),
                null, new ErpPageController(0, QUANT_LIMIT, "location_id, product_id"), domain, new ListHandler() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        showRecords(response.getResult().getRecords(), new WarehouseRecordAdapter.RowBinder() {
                            @Override
                            public String getTitle(ErpRecord record) {
                                ErpIdPair product = record.getErpIdPair("product_id");
                                // The title is the product's display name, or null when the quant
                                // has no product.
                                return product != null ? product.getValue() : null;
                            }

                            @Override
                            public String getSubtitle(ErpRecord record) {
                                // Joins the location with the lot and the package, each after " ·
                                // ". For example, WH/Stock with lot L1 and no package gives
                                // "WH/Stock · L1".
                                StringBuilder text = new StringBuilder();
                                ErpIdPair location = record.getErpIdPair("location_id");
                                if (location != null) {
                                    text.append(location.getValue());
                                }
                                ErpIdPair lot = record.getErpIdPair("lot_id");
                                if (lot != null) {
                                    text.append(" · ").append(lot.getValue());
                                }
                                ErpIdPair pack = record.getErpIdPair("package_id");
                                if (pack != null) {
                                    text.append(" · ").append(pack.getValue());
                                }
                                // Counted rows use the format string with the joined text, the
                                // counted quantity, the on-hand quantity and the unit name, which
                                // is empty when there is no unit.
                                if (record.getBooleanValue(QUANT_COUNTED_SET)) {
                                    ErpIdPair uom = record.getErpIdPair("product_uom_id");
                                    return getString(R.string.inventory_line_format, text, ValueHelper.floatToString(record.getFloatValue(QUANT_COUNTED)),
                                            ValueHelper.floatToString(record.getFloatValue("quantity")), uom != null ? uom.getValue() : "");
                                }
                                return text.toString();
                            }

                            @Override
                            public String getState(ErpRecord record) {
                                // The state column shows only the on-hand quantity and unit,
                                // because no product is passed to joinQuantity.
                                return joinQuantity(null, record.get("quantity"), record.getErpIdPair("product_uom_id"));
                            }

                            @Override
                            public void onClick(ErpRecord record) {
                                // The dialog starts from the counted value when a count exists,
                                // and otherwise from the on-hand quantity. For example, quantity
                                // 12 with no count starts at 12.
                                float counted = record.getFloatValue(record.getBooleanValue(QUANT_COUNTED_SET) ? QUANT_COUNTED : "quantity");
                                // The entered count targets the counted field of this quant. The
                                // loading start, load and onLoadFailed are passed as the dialog's
                                // callbacks.
                                OneLocationInventoriesActivity.askCountedQuantity(ListActivity.this, getTitle(record), counted, MODEL_QUANT,
                                        record.getId(), QUANT_COUNTED, mLoadingView::startLoading, ListActivity.this::load, ListActivity.this::onLoadFailed);
                            }
                        });
                    }
                }, true);
    }

    //endregion

    private void showRecords(List<ErpRecord> records, WarehouseRecordAdapter.RowBinder binder) {
        // A new adapter is built for every load and attached at once. mRecordAdapter then holds
        // these rows for Apply and scanning.
        mRecordAdapter = new WarehouseRecordAdapter(binder);
        mRecordAdapter.setData(records);
        mRecyclerView.setAdapter(mRecordAdapter);
        // A null record list counts as zero rows, so the empty text shows.
        onLoaded(records == null ? 0 : records.size());
    }

    /**
     * Formats a record's quantity as text. The product prefix and the unit suffix are each added
     * only when present, and the raw value is converted to a float before formatting.
     */
    private static String joinQuantity(ErpIdPair product, Object qty, ErpIdPair uom) {
        StringBuilder text = new StringBuilder();
        if (product != null) {
            text.append(product.getValue()).append(": ");
        }
        text.append(ValueHelper.floatToString(ValueHelper.dataToFloat(qty)));
        if (uom != null) {
            text.append(' ').append(uom.getValue());
        }
        return text.toString();
    }

    /**
     * A scanned name opens that batch/wave, or the first matching row of the other lists.
     */
    @Override
    public void onScan(String code) {
        // On wave lists, the scanned code is compared with each wave's name, ignoring case, and
        // the first match opens.
        if (isWaveList() && mWaveAdapter != null) {
            for (Object item : mWaveAdapter.getItems()) {
                StockPickingWave wave = (StockPickingWave) item;
                if (code.equalsIgnoreCase(wave.getName())) {
                    openWave(wave);
                    return;
                }
            }
        } else if (mRecordAdapter != null) {
            // Other lists scroll to the first row whose name equals the code, ignoring case, or
            // whose product name contains the code with case kept. No screen is opened here.
            for (ErpRecord record : mRecordAdapter.getItems()) {
                ErpIdPair product = record.getErpIdPair("product_id");
                if (code.equalsIgnoreCase(record.getStringValue("name"))
                        || (product != null && product.getValue() != null && product.getValue().contains(code))) {
                    mRecyclerView.scrollToPosition(mRecordAdapter.getItems().indexOf(record));
                    return;
                }
            }
        }
        // Reached when nothing matched, or when no adapter exists yet, such as a wave list before
        // its first load finishes.
        DialogUtil.showWrongToast(this, getString(R.string.toast_format_no_items_found_for_barcode, code));
    }
}
