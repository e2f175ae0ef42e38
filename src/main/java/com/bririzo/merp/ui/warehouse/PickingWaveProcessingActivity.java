/*
 * Runs a picking wave one stock operation at a time, opening a transfer screen for each open
 * operation and moving on when that screen returns. Loading is a chain of asynchronous callbacks:
 * loadWave, requestPickings, processResult, preparePackOperations, loadTargetStockTypes,
 * loadWarehouses, loadPackOperations, sortForPages, setProgressStatus and then
 * startCurrentOperation. Each step fills a field that the later steps read: mWave, mPickingsList,
 * mStockPickingTypesList, mWarehouses and operationsToPick. onActivityResult records each finished
 * operation, lowers the remaining count for its picking in mLeftOperationsArray, can validate a
 * picking whose count reaches zero, and moves mCurrentOperation forward. When no operations are
 * left, finishWave reloads the wave with isVerifyStep set, and processResult then either marks the
 * wave done or closes the screen with result code 2.
 */
package com.bririzo.merp.ui.warehouse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.gson.stream.JsonReader;
import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.warehouse.adapters.StockMoveAdapter.ListItem;
import com.bririzo.merp.ui.warehouse.framents.WarehouseTransferFragment;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.StockPickingWave;
import com.bririzo.merp.ui.warehouse.model.Warehouse;
import com.bririzo.merp.ui.warehouse.remote.WarehouseService;
import com.bririzo.merp.ui.warehouse.remote.cache.BatchCacheData;
import com.bririzo.merp.ui.warehouse.remote.cache.BatchCacheService;
import com.bririzo.merp.ui.warehouse.util.ListType;
import com.bririzo.merp.ui.warehouse.util.StockPickingState;
import com.bririzo.merp.ui.warehouse.util.StockPickingWaveState;
import com.bririzo.merp.ui.warehouse.util.StockPickingZone;
import com.bririzo.merp.ui.warehouse.util.WHTransferSettings;
import com.bririzo.merp.util.GsonHelper;
import com.bririzo.merp.util.StockPickingProcessingUtilKt;
import com.bririzo.merp.util.ValueHelper;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickingWaveProcessingActivity extends ErpBaseUserActivity {
    /**
     * Intent extra keys shared with callers; newInstance sets only the wave id, so the other
     * extras fall back to the defaults handled in onCreate.
     */
    public static final String EXTRA_PICKING_WAVE_ID_PARAM = "EXTRA_PICKING_WAVE_ID_PARAM";
    /**
     * The stored key is the string value shown here, so callers must use this constant rather than
     * its name.
     */
    public static final String EXTRA_HAS_REPEATED_PRODUCTS = "EXTRA_IS_IN_REPEATED_PRODUCTS";
    /**
     * Holds a serializable List<Long> of pack operation ids that are already complete; it seeds
     * completePackOperationIds.
     */
    public static final String EXTRA_COMPLETE_OPERATION_IDS = "EXTRA_COMPLETE_OPERATION_IDS";
    /**
     * Holds a serializable ListType; when it is absent, onCreate uses BATCH_PICKING.
     */
    public static final String EXTRA_LIST_TYPE = "PickingWaveProcessingActivity.EXTRA_LIST_TYPE";

    private ErpDataService service;
    /**
     * Stays 0 when the intent carries no wave id; every remote call and cache key in this activity
     * is built from this value.
     */
    private long mWaveId;
    private LoadingView mLoadingView;
    /**
     * Only pickings whose state is assigned, partially available or confirmed; processResult fills
     * it, and it is null before the first picking load completes.
     */
    private List<StockPicking> mPickingsList;
    private StockPickingWave mWave;
    private TextView mNoDataTextView;
    /**
     * Stays null until a caller passes ids or onActivityResult records the first completed
     * operation; duplicates are not added.
     */
    private List<Long> completePackOperationIds;
    private ListType type;

    /**
     * configureLeftArray builds the counts, and onActivityResult decrements them; a count of zero
     * triggers verifyFinishPicking for that picking.
     */
    private Map<ErpId, Integer> mLeftOperationsArray; //ErpId of StockPicking and unprocessed operations count.
    private boolean hasRepeatedProducts;
    /**
     * Each item wraps either a PackOperation or a StockPackageLevel. The list is rebuilt on every
     * load, and the input zone branch of onActivityResult removes items from it.
     */
    private List<ListItem> operationsToPick = new ArrayList<>();
    /**
     * Index into operationsToPick of the item whose transfer screen is open. incrementOperation
     * advances it, and the split and suggest-next-product paths step it back.
     */
    private int mCurrentOperation = 0;

    /**
     * Filled by loadTargetStockTypes; findType and isInputZone search it linearly.
     */
    private ArrayList<StockPickingType> mStockPickingTypesList;
    /**
     * Filled by loadWarehouses; isInputZone compares each picking type with the input type of its
     * warehouse.
     */
    private List<Warehouse> mWarehouses;

    public static Intent newInstance(Context context, ErpId id) {
        Intent intent = new Intent(context, PickingWaveProcessingActivity.class);
        // Only the id's long value is stored, and onCreate reads it back with a default of 0.
        intent.putExtra(EXTRA_PICKING_WAVE_ID_PARAM, id.longValue());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking_wave_processing);

        service = ErpService.getInstance().getDataService();
        mLoadingView = findViewById(R.id.loading_view);
        // Retrying from the loading view restarts the whole load chain from the wave record.
        mLoadingView.setOnReloadClickListener(view -> loadWave());
        mNoDataTextView = findViewById(R.id.noOperationsTextView);
        Intent intent = getIntent();
        mWaveId = intent.getLongExtra(EXTRA_PICKING_WAVE_ID_PARAM, 0);
        hasRepeatedProducts = intent.getBooleanExtra(EXTRA_HAS_REPEATED_PRODUCTS, false);

        // Both extras are read as Serializable and cast; either is null when the caller did not
        // put it.
        type = (ListType) intent.getSerializableExtra(EXTRA_LIST_TYPE);
        completePackOperationIds = (List<Long>) intent.getSerializableExtra(EXTRA_COMPLETE_OPERATION_IDS);
        if (type == null) {
            type = ListType.BATCH_PICKING;
        }

        // Starts the asynchronous chain; nothing after this line waits for it.
        loadWave();
        if (UserService.getUserAccount(this) != null) {
            UserService.getUserAccount(this).getWHSettings();
        }

    }

    /**
     * Called once the operations are known. A wave in DRAFT state is first confirmed on the server
     * through a button method; any other state goes straight to the first operation.
     */
    private void setProgressStatus() {
        if (mWave != null && mWave.getState().equals(StockPickingWaveState.DRAFT)) {
            ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_loading, PickingWaveProcessingActivity.this);
            // The button method name depends on the server version: action_confirm for V14,
            // confirm_picking otherwise.
            service.callButton(StockPickingWave.getModel(), Collections.singleton(mWave.getId()), ErpService.getInstance().isV14() ? "action_confirm" : "confirm_picking", null, new FailHandler<ErpGenericResponse<BaseAction>>(() -> {
                // The lambda passed to FailHandler hides the progress dialog and stops the loading
                // view with true, the same flag the other failure paths here use.
                DialogUtil.hideDialog(dialog);
                mLoadingView.stopLoading(true);
            }) {
                @Override
                public void onSuccess(ErpGenericResponse<BaseAction> response) {
                    DialogUtil.hideDialog(dialog);
                    // On V9 and V10 the whole chain runs again so the wave and its operations are
                    // reread after confirmation; other versions continue with the data already
                    // loaded.
                    if (ErpService.getInstance().isV9And10()) {
                        loadWave();
                    } else {
                        startCurrentOperation();
                    }

                }
            });
        } else {
            startCurrentOperation();
        }

    }

    /**
     * Loads one wave by id passed in this Activity's intent.
     */
    private void loadWave() {
        loadWave(false);
    }

    /**
     * isVerifyStep is false for the first load and true when finishWave checks whether the wave
     * still has open pickings. The flag only changes what processResult does with the pickings.
     */
    private void loadWave(boolean isVerifyStep) {
        mLoadingView.startLoading();
        ErpService.getInstance().getDataService().loadFormData(StockPickingWave.getModel(),
                ErpId.erpIdWithData(mWaveId),
                StockPickingWave.fields(StockPickingWave.getFields()), new JsonResponseHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        // Only the first record of the result is used; the request asks for a
                        // single id.
                        mWave = new StockPickingWave(response.getResult().get(0));
                        requestPickings(isVerifyStep);
                    }

                    @Override
                    public void onFailure(Throwable error, String message) {
                        super.onFailure(error, message);
                        // Every failure path in the chain stops the loading view with true, while
                        // the success paths stop it with no flag or with false.
                        mLoadingView.stopLoading(true);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        mLoadingView.stopLoading(true);
                    }
                },true);
    }

    /**
     * Collects the picking type id of each picking (repeats included), loads those
     * stock.picking.type records, then passes the distinct warehouse ids of those types on.
     * Example: pickings of types 5, 5 and 7 send [5, 5, 7]; if both types belong to warehouse 1,
     * loadWarehouses receives [1].
     */
    private void loadTargetStockTypes() {
        List<ErpId> targetPickingsIds = new ArrayList<>();
        for (StockPicking stockPicking : mPickingsList) {
            targetPickingsIds.add(stockPicking.getPickingType().getKey());
        }
        ErpService.getInstance().getDataService().loadModelData(
                "stock.picking.type", targetPickingsIds,
                StockPickingType.fields(StockPickingType.getFields()), new JsonResponseHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        List<ErpRecord> records = response.getResult();
                        mStockPickingTypesList = new ArrayList<>();
                        for (ErpRecord record : records) {
                            mStockPickingTypesList.add(new StockPickingType(record));
                        }

                        loadWarehouses(Stream.of(mStockPickingTypesList)
                                .map(stockPickingType -> stockPickingType.getWarehouse().getKey())
                                .distinct()
                                .toList());
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        mLoadingView.stopLoading(true);
                    }

                    @Override
                    public void onFailure(Throwable error, String message) {
                        mLoadingView.stopLoading(true);
                    }
                }, true);
    }

    /**
     * Stores the warehouses, then continues to loadPackOperations; isInputZone needs both
     * mWarehouses and mStockPickingTypesList.
     */
    private void loadWarehouses(Collection<ErpId> warehouseIds) {
        service.loadModelData("stock.warehouse", warehouseIds, Warehouse.fields(Warehouse.getFields()),
                new JsonResponseHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        mLoadingView.stopLoading();
                        // convertRecords turns each returned record into a Warehouse through
                        // Warehouse.converter().
                        mWarehouses = ValueHelper.convertRecords(response.getResult(), Warehouse.converter());
                        loadPackOperations();
                    }

                    @Override
                    public void onFailure(Throwable error, String message) {
                        mLoadingView.stopLoading(true);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        mLoadingView.stopLoading(true);
                    }
                });
    }

    /**
     * For each picking that reports no pack operations, asks the server to recompute them; the
     * response handler does nothing. The loop runs on a new thread and posts the next step back
     * with runOnUiThread, because loadTargetStockTypes ends up updating mLoadingView.
     */
    private void preparePackOperations() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                for (ErpRecord record : mPickingsList) {
                    // The records in mPickingsList are wrapped again as StockPicking to read
                    // packOperationExist.
                    StockPicking picking = new StockPicking(record);
                    if (!picking.packOperationExist()) {
                        WarehouseService.shared().recomputePackOperations(picking.getId(),
                                new JsonResponseHandler<ErpBaseResponse>() {
                                    @Override
                                    public void onSuccess(ErpBaseResponse response) {
                                    }
                                }, false, false);
                    }

                }

                runOnUiThread(() -> loadTargetStockTypes());
            }
        }).start();

    }

    /**
     * Loads the stock.picking records whose ids the wave lists and hands them, with the step flag,
     * to processResult.
     */
    private void requestPickings(boolean isVerifyStep) {
        service.loadModelData("stock.picking", mWave.getFieldPickings(),
                StockPicking.fields(StockPicking.getFields()), new JsonResponseHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        processResult(response.getResult(), isVerifyStep);
                    }

                    @Override
                    public void onFailure(Throwable error, String message) {
                        super.onFailure(error, message);
                        mLoadingView.stopLoading(true);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        mLoadingView.stopLoading(true);
                    }
                },true);
    }

    /**
     * Builds operationsToPick. When the wave lists no operation ids, it searches pack operations
     * belonging to any picking in mPickingsList, ordered by location_id, and sends them through
     * operationsHandler. Otherwise it loads the listed ids through handler; on V13 with the new
     * routing module it loads the wave's outgoing records instead. Both handlers end in
     * sortForPages.
     */
    private void loadPackOperations() {
        mLoadingView.startLoading();

        JsonResponseHandler<ErpDataResponse> operationsHandler = new JsonResponseHandler<ErpDataResponse>() {
            @Override
            public void onSuccess(ErpDataResponse response) {
                mLoadingView.stopLoading();
                // An empty search result leaves an empty list, and sortForPages then shows the
                // no-data text.
                if (!(ValueHelper.isEmpty(response.getResult().getRecords()))) {
                    sortByProcessed(response.getResult().getRecords());
                } else {
                    operationsToPick = new ArrayList<>();
                }
                sortForPages();
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                mLoadingView.stopLoading(true);
            }

            @Override
            public void onFailure(Throwable error, String message) {
                mLoadingView.stopLoading(true);
            }
        };

        JsonResponseHandler<FormDataResponse> handler = new JsonResponseHandler<FormDataResponse>() {
            @Override
            public void onSuccess(FormDataResponse response) {
                // On this path the records mix package levels, marked by _type
                // stock.package_level, and pack operations. Only package levels not done and
                // operations not processed are kept, and no V11 grouping is applied.
                if (ErpService.getInstance().isV13() && mWave.isNewRoutingModuleInstalled()) {
                    operationsToPick = new ArrayList<>();
                    for (ErpRecord record : response.getResult()) {
                        if ("stock.package_level".equals(record.getStringValue("_type"))) {
                            StockPackageLevel packageLevel = new StockPackageLevel(record);
                            if (!packageLevel.isDone()) {
                                operationsToPick.add(new ListItem(packageLevel));
                            }
                        } else {
                            PackOperation packOperation = new PackOperation(record);
                            if (!packOperation.isProcessed()) {
                                operationsToPick.add(new ListItem(packOperation));
                            }
                        }
                    }
                } else {
                    sortByProcessed(response.getResult());
                }

                sortForPages();
            }

            @Override
            public void onFinish() {
                // onFinish stops the loading view with false once the handler completes.
                mLoadingView.stopLoading(false);
            }
        };
        if (mWave == null || mWave.getOperationsToPick() == null || mWave.getOperationsToPick().isEmpty()) {
            ValueHelper.isEmpty(mWave.getMoveLines());
            List<Object> stockPickingIDs = new ArrayList<>();
            for (StockPicking stockPicking : mPickingsList) {
                // One picking_id equality per picking, joined with OR below. Example: pickings 10
                // and 11 give or([picking_id = 10, picking_id = 11]).
                stockPickingIDs.add(OEDomain.eq("picking_id", stockPicking.getId()));
            }
            // With no eligible pickings there is nothing to search, so the no-data text is shown
            // and loading stops.
            if (stockPickingIDs.isEmpty()) {
                mNoDataTextView.setVisibility(View.VISIBLE);
                mLoadingView.stopLoading(false);
            } else {
                Object[] domain = OEDomain.or(stockPickingIDs);
                ErpPageController pageController = new ErpPageController(0, 0, "location_id ASC");
                service.loadSearchData(PackOperation.getModel(),
                        PackOperation.fields(PackOperation.getFields()), null, pageController, domain, operationsHandler, true);
            }
        } else {
            if (ErpService.getInstance().isV13() && mWave.isNewRoutingModuleInstalled()) {
                service.getOutgoingRecords(mWave.getId(), true, handler);
            } else {
                service.loadModelData(PackOperation.getModel(), mWave.getOperationsToPick(),
                        PackOperation.fields(PackOperation.getFields()), handler);
            }
        }
    }

    /**
     * Rebuilds operationsToPick from the unprocessed pack operations only. On V11 and higher the
     * list is then regrouped by groupForOdoo11 before use.
     */
    private void sortByProcessed(List<ErpRecord> answer) {
        operationsToPick = new ArrayList<>();
        for (ErpRecord record : answer) {
            PackOperation packOperation = new PackOperation(record);
            if (!packOperation.isProcessed()) {
                operationsToPick.add(new ListItem(packOperation));
            }
        }
        if (ErpService.getInstance().isV11AndHigher()) {
            operationsToPick = StockPickingProcessingUtilKt.groupForOdoo11(operationsToPick, null);
        }
    }

    /**
     * Filters the pickings to the assigned, partially available and confirmed states. In the
     * verify step an empty result means the wave is finished: the wave user is assigned if needed
     * and setDoneStatus runs. Any remaining open picking shows the completion toast and closes
     * with result code 2. On the first load the filtered pickings become mPickingsList and loading
     * continues.
     */
    private void processResult(List<ErpRecord> answer, boolean isVerifyStep) {
        if (isVerifyStep) {
            List<StockPicking> filtered = new ArrayList<>();
            for (ErpRecord record : answer) {
                StockPicking stockPicking = new StockPicking(record);
                // The first two states are compared by their value and the third by equals; a
                // picking matching any of them counts as open.
                if (stockPicking.getState().getValue().equals(StockPickingState.ASSIGNED.getValue()) ||
                        stockPicking.getState().getValue().equals(StockPickingState.PARTIALLY_AVAILABLE.getValue()) ||
                        stockPicking.getState().equals(StockPickingState.CONFIRMED)) {
                    filtered.add(stockPicking);
                }
            }

            if (filtered.size() == 0) {
                // setDoneStatus runs as the success callback; the second callback does nothing.
                WarehouseService.shared().assignWaveUserIfNeeded(PickingWaveProcessingActivity.this, ErpId.erpIdWithData(mWaveId), this::setDoneStatus, () -> {});
            } else {
                Toast.makeText(this, getString(R.string.wave_processing_complete), Toast.LENGTH_SHORT).show();
                setResult(2);
                finish();
            }
        } else {
            mPickingsList = new ArrayList<>();
            for (ErpRecord record : answer) {
                StockPicking stockPicking = new StockPicking(record);
                if (stockPicking.getState().getValue().equals(StockPickingState.ASSIGNED.getValue()) ||
                        stockPicking.getState().getValue().equals(StockPickingState.PARTIALLY_AVAILABLE.getValue()) ||
                        stockPicking.getState().equals(StockPickingState.CONFIRMED)) {
                    // Each kept picking is stored as a new StockPicking built from the filtered
                    // one.
                    mPickingsList.add(new StockPicking(stockPicking));
                }
            }

            preparePackOperations();
        }

    }

    /**
     * When there are operations, the per-picking counts are built and processing starts; otherwise
     * only the no-data text is shown and the chain stops here.
     */
    private void sortForPages() {
        if (!ValueHelper.isEmpty(operationsToPick)) {
            configureLeftArray();
            setProgressStatus();
        } else {
            mNoDataTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For each picking, counts the unprocessed pack operation items that point to it. Package
     * level items are skipped, so a picking with only package levels gets 0. Example: operations A
     * and B for picking 10 and C for picking 11 give {10: 2, 11: 1}.
     */
    private void configureLeftArray() {
        mLeftOperationsArray = new HashMap<>(mPickingsList.size());
        for (StockPicking stockPicking : mPickingsList) {
            int count = 0;
            for (ListItem item : operationsToPick) {
                PackOperation packOperation = item.getPackOperation();
                if (packOperation == null) {
                    continue;
                }
                if (!packOperation.isProcessed()
                        && ValueHelper.eq(packOperation.getPicking(), stockPicking)) {
                    count++;
                }
            }
            mLeftOperationsArray.put(stockPicking.getId(), count);
        }
    }

    /**
     * Caches the wave, pickings and pack operations under the wave id before a transfer screen
     * opens; withoutNulls drops package level items. onActivityResult removes the entry for
     * request codes 1 and 2.
     */
    private void storeCachedData() {
        BatchCacheData batchData = new BatchCacheData(mWave, mPickingsList,
                ValueHelper.isEmpty(operationsToPick) ? Collections.emptyList() :
                Stream.of(operationsToPick).map(ListItem::getPackOperation).withoutNulls().toList());
        BatchCacheService.putInCache(ErpId.erpIdWithData(mWaveId), batchData);
    }

    private void clearCachedData() {
        BatchCacheService.removeFromCache(ErpId.erpIdWithData(mWaveId));
    }

    /**
     * Launches the transfer screen for the next operation with request code 2. On V11 and higher
     * in input zone mode, it opens the screen for the picking type of the first remaining item's
     * picking without naming a picking, then returns. Otherwise it uses the item at
     * mCurrentOperation and resolves its picking and type.
     */
    private void startCurrentOperation() {
        storeCachedData();
        PackOperation packOperation;
        StockPackageLevel stockPackageLevel;
        if (ErpService.getInstance().isV11AndHigher() && isInputZone()) {
            // The Optional stays empty when the list is empty or the picking or type is not found,
            // and execution then falls through to the indexed path.
            Optional<StockPicking> firstStockPicking = Stream.of(operationsToPick)
                    .findFirst()
                    .map(item -> findPicking(item.getPackOperation().getPicking().getKey()));

            Optional<StockPickingType> firstStockPickingType = firstStockPicking
                    .map(stockPicking -> findType(stockPicking.getPickingType().getKey()));
            if (firstStockPickingType.isPresent()) {
                Intent openPickingIntent = WarehouseTransferActivity.newInstance11(PickingWaveProcessingActivity.this, firstStockPickingType.get(),
                        false, true, ListType.PICKING_WAVE.equals(type), ListType.CLUSTER_PICKING.equals(type),
                        true, true, false,
                        ErpId.erpIdWithData(mWaveId), 0, 0);
                startActivityForResult(openPickingIntent, 2);
                return;
            }
        }

        // Requires mCurrentOperation to be below operationsToPick.size(); incrementOperation and
        // the bounds check in onActivityResult keep it there.
        packOperation = operationsToPick.get(mCurrentOperation).getPackOperation();
        stockPackageLevel = operationsToPick.get(mCurrentOperation).getPackageLevel();

        // A package level item has no pack operation, so its own picking is used instead.
        StockPicking stockPicking = findPicking(packOperation == null ? stockPackageLevel.getPicking().getKey() : packOperation.getPicking().getKey());
        if (stockPicking == null) {
            Toast.makeText(PickingWaveProcessingActivity.this, getString(R.string.pack_operations_not_found), Toast.LENGTH_LONG).show();
            return;
        }
        StockPickingType pickingType = findType(stockPicking.getPickingType().getKey());
        Intent pickingIntent = null;

        // The three branches are tried in order: a V11 pack operation with grouped operation ids,
        // a V11 package level, and then a pack operation opened by its id. If none applies, no
        // screen opens.
        if (ErpService.getInstance().isV11AndHigher() && packOperation != null && packOperation.getId() != null && packOperation.getPackOperationIdsOdoo11() != null) {
            pickingIntent = WarehouseTransferActivity.newInstance11(PickingWaveProcessingActivity.this, pickingType, stockPicking, packOperation.getPackOperationIdsOdoo11(),
                    (completePackOperationIds != null) ? new ArrayList<Long>(completePackOperationIds) : null, false, true,
                    ListType.PICKING_WAVE.equals(type), ListType.CLUSTER_PICKING.equals(type), true, false, ErpId.erpIdWithData(mWaveId), 0, 0);
        } else if (ErpService.getInstance().isV11AndHigher() && stockPackageLevel != null) {
            pickingIntent = WarehouseTransferActivity.newInstance11(PickingWaveProcessingActivity.this, pickingType, stockPicking, stockPackageLevel, false,
                    true, ListType.PICKING_WAVE.equals(type), ListType.CLUSTER_PICKING.equals(type), true, false, ErpId.erpIdWithData(mWaveId), 0, 0);
        } else if (packOperation != null) {
            pickingIntent = WarehouseTransferActivity.newInstance(PickingWaveProcessingActivity.this, pickingType, stockPicking, packOperation.getId(), false,
                    true, ListType.PICKING_WAVE.equals(type), ListType.CLUSTER_PICKING.equals(type), true, false, ErpId.erpIdWithData(mWaveId), 0, 0);
        }
        if (pickingIntent != null) {
            startActivityForResult(pickingIntent, 2);
        }
    }

    /**
     * Linear search; the last type with a matching id wins, and null is returned when none
     * matches.
     */
    private StockPickingType findType(ErpId id) {
        StockPickingType stockPickingType = null;
        for (StockPickingType loadedStockPickingType : mStockPickingTypesList) {
            if (loadedStockPickingType.getId().equals(id)) {
                stockPickingType = loadedStockPickingType;
            }
        }
        return stockPickingType;
    }

    /**
     * Same linear search over mPickingsList; it returns null when the id belongs to no open
     * picking.
     */
    private StockPicking findPicking(ErpId id) {
        StockPicking stPicking = null;

        for (StockPicking stockPicking : mPickingsList) {
            if (stockPicking.getId().equals(id)) {
                stPicking = stockPicking;
            }
        }

        return stPicking;
    }

    /**
     * Used only on the input zone path after an item is removed. startCurrentOperation on V11 and
     * higher then takes the first remaining item, so mCurrentOperation is not advanced here.
     */
    private void startNextOperationInputZone() {
        if (operationsToPick.isEmpty()) {
            finishWave(R.string.wave_processing_complete);
        } else {
            startCurrentOperation();
        }
    }

    /**
     * Returns false as soon as a picking's type belongs to a loaded warehouse whose input type is
     * a different type. It returns true when types or warehouses are missing. Example: type 5 in
     * warehouse 1 with input type 5 keeps true; type 7 in warehouse 1 returns false.
     */
    private boolean isInputZone() {
        for (StockPicking stockPicking : mPickingsList) {
            StockPickingType stockPickingType = findType(stockPicking.getPickingType().getKey());
            if (stockPickingType != null && !ValueHelper.isEmpty(mWarehouses)) {
                for (Warehouse warehouse : mWarehouses) {
                    if (ValueHelper.eq(stockPickingType.getWarehouse().getKey(), warehouse.getId())
                            && !ValueHelper.eq(stockPickingType.getId(), warehouse.getInputType().getKey())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // finishWave opens the wave detail screen and finishes this one, but the rest of this
        // method still runs for the same result.
        if (resultCode == WarehouseTransferFragment.RESULT_STOPPED) {
            finishWave(R.string.wave_processing_stoped);
        }
        // Request codes 1 and 2 both mean a transfer screen returned, so the cached batch data is
        // dropped first.
        if (requestCode == 1 || requestCode == 2) {
            clearCachedData();
            ErpId currentPicking = null;
            boolean needSplit = data != null && data.getBooleanExtra("WarehouseTransferFragment.EXTRA_NEED_SPLIT", false);

            // The input zone path works on the list itself rather than the index. Without a split,
            // it removes the returned operation, optionally validates the returned picking, then
            // continues with startNextOperationInputZone and returns.
            if (data != null && isInputZone()) {
                ErpRecord product = (ErpRecord) data.getSerializableExtra("WarehouseTransferFragment.EXTRA_PRODUCT");
                ErpRecord erpPicking = (ErpRecord) data.getSerializableExtra("WarehouseTransferFragment.EXTRA_PICKING");
                ErpId packOperationId = (ErpId) data.getSerializableExtra("WarehouseTransferFragment.EXTRA_PACK_OPERATION_ID");

                if (product != null && erpPicking != null) {
                    if (!needSplit) {
                        operationsToPick.removeIf(item -> {
                            PackOperation packOperation = item.getPackOperation();
                            return packOperation != null && ValueHelper.eq(packOperation.getId(), packOperationId);
                        });
                    }

                    // Validation runs when the list type's validate setting is on and no remaining
                    // item, pack operation or package level, belongs to the returned picking.
                    // Example: if items for picking 10 are still listed, picking 10 is not
                    // validated yet.
                    if ((((ListType.BATCH_PICKING.equals(type) || ListType.PICKING_WAVE.equals(type)) && isValidateInBatch()) ||
                            (ListType.CLUSTER_PICKING.equals(type) && isValidateInCluster())) &&
                                    Stream.of(operationsToPick).noneMatch(item -> item.getPackOperation() != null
                                            ? ValueHelper.eq(item.getPackOperation().getPicking(), erpPicking.getId())
                                            : item.getPackageLevel() != null && ValueHelper.eq(item.getPackageLevel().getPicking().getKey(), erpPicking.getId()))) {
                        performValidate(new StockPicking(erpPicking),this::startNextOperationInputZone);
                    } else {
                        startNextOperationInputZone();
                    }
                    return;
                }
            }

            // When the transfer screen reports a changed picking, that picking's id is used
            // instead of the current item's.
            if (data != null && data.getBooleanExtra("WarehouseTransferFragment.PICKING_WAS_CHANGED", false)) {
                currentPicking = ((ErpRecord) data.getSerializableExtra("WarehouseTransferFragment.EXTRA_PICKING")).getId();
            } else {
                // Guards the index before reading the current item; an out-of-range index shows an
                // error toast and stops handling this result.
                if (mCurrentOperation >= operationsToPick.size()) {
                    Toast.makeText(PickingWaveProcessingActivity.this, R.string.toast_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                StockPackageLevel stockPackageLevel = operationsToPick.get(mCurrentOperation).getPackageLevel();
                PackOperation packOperation = operationsToPick.get(mCurrentOperation).getPackOperation();

                if (stockPackageLevel != null) {
                    currentPicking = stockPackageLevel.getPicking().getKey();
                } else if (packOperation != null) {
                    currentPicking = packOperation.getPicking().getKey();
                }
            }

            // Steps the index back so the increment that follows lands on the same item again, and
            // the split remainder is offered next.
            if (needSplit) {
                mCurrentOperation--;
            }

            // Only done, package done and partial results advance processing; any other result
            // code returns with no further step.
            if (resultCode == WarehouseTransferFragment.RESULT_PACKAGE_DONE
                    || resultCode == WarehouseTransferFragment.RESULT_OPERATION_DONE
                    || resultCode == WarehouseTransferFragment.RESULT_OPERATION_PARTIAL) {
                if (currentPicking == null) {
                    return;
                }

                //One operation of this picking is done
                if (!needSplit) {
                    // A split does not finish the operation, so the picking's count is only
                    // lowered otherwise. Example: {10: 2} becomes {10: 1} and processing moves to
                    // the next item; the next completion reaches 0 and triggers
                    // verifyFinishPicking.
                    mLeftOperationsArray.put(currentPicking, mLeftOperationsArray.get(currentPicking) - 1);
                }

                ErpId completePackOperationId = null;
                if (data != null && data.hasExtra("WarehouseTransferFragment.EXTRA_PACK_OPERATION_ID")) {
                    completePackOperationId = (ErpId) data.getSerializableExtra("WarehouseTransferFragment.EXTRA_PACK_OPERATION_ID");
                }

                if (completePackOperationId != null) {
                    Long completePackOperationLongId = completePackOperationId.longValue();

                    if (completePackOperationIds == null) {
                        completePackOperationIds = new ArrayList<>();
                    }
                    // The contains check keeps each completed id in the list only once.
                    if (!completePackOperationIds.contains(completePackOperationLongId)) {
                        completePackOperationIds.add(completePackOperationLongId);
                    }
                }

                if (mLeftOperationsArray.get(currentPicking) == 0) {
                    verifyFinishPicking(currentPicking);
                } else {
                    incrementOperation();
                }
            }
        }
    }

    /**
     * Runs when every counted operation of the picking is done. It validates the picking when the
     * list type's validate setting is on, then continues with incrementOperation either way.
     */
    private void verifyFinishPicking(ErpId pickingId) {
        final StockPicking[] pickingToFinish = {null};

        for (StockPicking stockPicking : mPickingsList) {
            if (stockPicking.getId().equals(pickingId)) {
                pickingToFinish[0] = stockPicking;
            }
        }

        if (((ListType.BATCH_PICKING.equals(type) || ListType.PICKING_WAVE.equals(type)) && isValidateInBatch())
                || (ListType.CLUSTER_PICKING.equals(type) && isValidateInCluster())) {
            // incrementOperation runs as the callback once validation handling ends.
            performValidate(pickingToFinish[0],this::incrementOperation);
        } else {
            incrementOperation();
        }
    }

    /**
     * Moves to the next item. Past the last item, suggest-next-product cluster mode steps back and
     * reopens the last item; otherwise the wave is finished and rechecked through finishWave.
     */
    private void incrementOperation() {
        mCurrentOperation++;
        if (mCurrentOperation == operationsToPick.size()) {
            if (isSuggestNextProdForCP()) {
                mCurrentOperation--;
                startCurrentOperation();
            } else {
                finishWave(R.string.wave_processing_complete);
            }
        } else {
            startCurrentOperation();
        }
    }

    /**
     * Picks the settings zone by list type: CLUSTER_PICKING uses the cluster zone, PICKING_WAVE
     * uses WAVE_PICKING, and any other type uses PICKING_WAVE. isValidateInBatch uses the same
     * mapping for the non-cluster types. Both callbacks continue processing, so the flow goes on
     * whichever outcome validateTransferStatus reports.
     */
    private void performValidate(StockPicking stockPicking, Runnable runnable) {
        WHTransferSettings whTransferSettings = WHTransferSettings.getInstance(mContext, type.equals(
                ListType.CLUSTER_PICKING) ? StockPickingZone.CLUSTER_PICKING :
                (type.equals(ListType.PICKING_WAVE) ? StockPickingZone.WAVE_PICKING : StockPickingZone.PICKING_WAVE));
        WarehouseService.shared()
                .validateTransferStatus(
                        PickingWaveProcessingActivity.this, stockPicking, whTransferSettings
                        , () -> openNextTransfer(stockPicking, runnable)
                        , ()-> openNextTransfer(stockPicking, runnable));
    }

    /**
     * The picking argument is not used; this only runs the continuation.
     */
    private void openNextTransfer(StockPicking stockPicking, Runnable runnable) {
        runnable.run();
    }

    /**
     * A stopped result returns to the wave detail screen with the wave id and list type, clearing
     * activities above it. Any other message reloads the wave in verify mode, which decides
     * whether it can be marked done.
     */
    private void finishWave(int resultMessage) {
        if (resultMessage == R.string.wave_processing_stoped) {
            Intent detailIntent = new Intent(this, PickingWavesDetailActivity.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra(EXTRA_PICKING_WAVE_ID_PARAM, mWaveId);
            detailIntent.putExtra("PickingWavesDetailActivity.LIST_TYPE", type);
            startActivity(detailIntent);
            finish();
        } else {
            loadWave(true);
        }
    }

    /**
     * Marks the current wave as done and returns the user to the list.
     */
    private void setDoneStatus() {
        ErpDataService service = ErpService.getInstance().getDataService();

        String waveProcessingDone;
        // The toast text depends on the list type; BATCH_PICKING and any other type use the
        // generic wave message.
        switch (type) {
            case PICKING_WAVE:
                waveProcessingDone = getString(R.string.wave_picking_processing_done, mWave.getName());
                break;
            case CLUSTER_PICKING:
                waveProcessingDone = getString(R.string.cluster_processing_done, mWave.getName());
                break;
            default:
                waveProcessingDone = getString(R.string.wave_processing_done, mWave.getName());
                break;
        }
        final String toastMessage = waveProcessingDone;
        JsonResponseHandler<ErpBaseResponse> updateHandler = new JsonResponseHandler<ErpBaseResponse>() {
            @Override
            public void onSuccess(ErpBaseResponse response) {
                Toast.makeText(PickingWaveProcessingActivity.this, toastMessage, Toast.LENGTH_LONG).show();
                Intent startTransferIntent = ListActivity.newInstance(PickingWaveProcessingActivity.this, type);
                startTransferIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startTransferIntent);
            }
        };

        // A wave already in DONE state skips the server call and goes straight to the list screen.
        if (mWave != null && mWave.getState().equals(StockPickingWaveState.DONE)) {
            Toast.makeText(this, waveProcessingDone, Toast.LENGTH_LONG).show();
            Intent startTransferIntent = ListActivity.newInstance(PickingWaveProcessingActivity.this, type);
            startTransferIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startTransferIntent);
        } else {
            // The positional arguments hold only the wave id, and the keyword arguments are an
            // empty map.
            List<Object> domain = new ArrayList<>();
            domain.add(mWave.getId());
            service.callKW(StockPickingWave.getModel(), StockPickingWave.getActionDone(),
                    domain, new HashMap(), new ResponseHandlerDecorator<ErpBaseResponse>(updateHandler) {
                        @Override
                        public ErpBaseResponse parseResponse(JsonReader reader) {
                            return GsonHelper.getGson().fromJson(reader, ErpBaseResponse.class);
                        }
                    }, true);
        }
    }

    /**
     * BATCH_PICKING reads the PICKING_WAVE zone setting and other types read WAVE_PICKING. The
     * setting is overridden to false while suggest-next-product cluster mode applies.
     */
    private boolean isValidateInBatch() {
        return WHTransferSettings.getInstance(this, type.equals(ListType.BATCH_PICKING) ? StockPickingZone.PICKING_WAVE :
                StockPickingZone.WAVE_PICKING).isValidateInBatch() && !isSuggestNextProdForCP();
    }

    /**
     * True when the cluster zone validate setting is on and the cluster suggest-next-product
     * setting does not apply. That is the case when the setting is off, when there are no
     * pickings, or when the first picking lacks the cluster note.
     */
    private boolean isValidateInCluster() {
        return WHTransferSettings.getInstance(this, StockPickingZone.CLUSTER_PICKING).isValidateInBatch() &&
                (!WHTransferSettings.getInstance(this, StockPickingZone.CLUSTER_PICKING).isSuggestNextProductForCluster() ||
                        ValueHelper.isEmpty(mPickingsList) || !isClusterPickingWasCreated(mPickingsList.get(0)));
    }

    /**
     * Decided by the PICKING_WAVE zone's suggest-next-product setting and by the note on the first
     * picking only; it is false with no pickings.
     */
    private boolean isSuggestNextProdForCP() {
        return !ValueHelper.isEmpty(mPickingsList) && WHTransferSettings.getInstance(this, StockPickingZone.PICKING_WAVE).isSuggestNextProductForCluster() && isClusterPickingWasCreated(mPickingsList.get(0));
    }

    /**
     * Compares the note with a fixed phrase, ignoring case. When the raw note does not match, HTML
     * is stripped and the trimmed text is compared. Example: "<p>Cluster picking was created</p>"
     * matches after Html.fromHtml and trim.
     */
    private boolean isClusterPickingWasCreated(StockPicking stockPicking) {
        if (stockPicking != null && !ValueHelper.isEmpty(stockPicking.getNote())) {
            if ("cluster picking was created".equalsIgnoreCase(stockPicking.getNote())) {
                return true;
            }

            String htmlNote = Html.fromHtml(stockPicking.getNote()).toString();

            if (!ValueHelper.isEmpty(htmlNote)) {
                return "cluster picking was created".equalsIgnoreCase(htmlNote.trim());
            }
        }

        return false;
    }
}
