/*
 * Runs a scan-driven workflow over one warehouse operation, keeping its progress in fields that
 * every step reads and writes. onCreate reads the arguments, and onViewCreated starts one of three
 * asynchronous loads: a package level, open lines of a wave taken from the batch cache, or lines
 * given by id. The loads chain location and product reads before the first render. Each scan is
 * then dispatched on mStep, which only moves forward. The done quantity lives in the quantity
 * field's text, so scans and typing add to the same number. confirm writes the lines one request
 * after another, then sets the hosting activity's result and finishes it; mSaving blocks scans and
 * a second confirm while the requests run.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.annimon.stream.function.Consumer;
import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.NewBaseFragment;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPackageLevel;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.StockProductionLot;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;
import com.bririzo.merp.ui.warehouse.remote.cache.BatchCacheData;
import com.bririzo.merp.ui.warehouse.remote.cache.BatchCacheService;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.ui.warehouse.util.StockPickingCode;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Processes one operation of a transfer by scanning, step by step: the source location, the
 * product, its lot when the product is tracked, then the destination location. Each further scan
 * of the product adds one to the done quantity, which may also be typed. Scanning the destination
 * (or Confirm) writes the done quantity, lot and destination of the move lines and closes the
 * screen with the result of the operation. For a package level the package itself is scanned and
 * the level is marked done. A code that does not fit the current step is refused. In a batch, wave
 * or cluster walk a line done in part is split, so that the walk comes back for the rest.
 */
public class WarehouseTransferFragment extends NewBaseFragment {

    /** Result code: the user stopped processing. */
    public static final int RESULT_STOPPED = Activity.RESULT_CANCELED;
    /** Result code: the lines were done with their whole quantity. */
    public static final int RESULT_OPERATION_DONE = 1;
    /** Result code: the package level was done. */
    public static final int RESULT_PACKAGE_DONE = 2;
    /** Result code: less than the demanded quantity was done; the rest is still to do. */
    public static final int RESULT_OPERATION_PARTIAL = 5;

    /**
     * Result extra: true when the quantity written was less than the summed demand of the lines.
     */
    public static final String EXTRA_NEED_SPLIT = "WarehouseTransferFragment.EXTRA_NEED_SPLIT";
    public static final String EXTRA_PRODUCT = "WarehouseTransferFragment.EXTRA_PRODUCT";
    public static final String EXTRA_PICKING = "WarehouseTransferFragment.EXTRA_PICKING";
    /**
     * Result extra: the first line's id, or, if a split made one, the id of the line that holds
     * the done part.
     */
    public static final String EXTRA_PACK_OPERATION_ID = "WarehouseTransferFragment.EXTRA_PACK_OPERATION_ID";
    /**
     * Both results built here put false under this key.
     */
    public static final String PICKING_WAS_CHANGED = "WarehouseTransferFragment.PICKING_WAS_CHANGED";

    /**
     * Keys of the bundle that createArguments fills and onCreate reads back.
     */
    private static final String ARG_PICKING_TYPE = "WarehouseTransferFragment.ARG_PICKING_TYPE";
    private static final String ARG_PICKING = "WarehouseTransferFragment.ARG_PICKING";
    private static final String ARG_OPERATION_IDS = "WarehouseTransferFragment.ARG_OPERATION_IDS";
    private static final String ARG_PACKAGE_LEVEL = "WarehouseTransferFragment.ARG_PACKAGE_LEVEL";
    private static final String ARG_COMPLETE_IDS = "WarehouseTransferFragment.ARG_COMPLETE_IDS";
    private static final String ARG_IMMEDIATE = "WarehouseTransferFragment.ARG_IMMEDIATE";
    private static final String ARG_FROM_BATCH = "WarehouseTransferFragment.ARG_FROM_BATCH";
    private static final String ARG_PICKING_WAVE = "WarehouseTransferFragment.ARG_PICKING_WAVE";
    private static final String ARG_CLUSTER = "WarehouseTransferFragment.ARG_CLUSTER";
    private static final String ARG_RETURN_AFTER_LINE = "WarehouseTransferFragment.ARG_RETURN_AFTER_LINE";
    private static final String ARG_INPUT_ZONE = "WarehouseTransferFragment.ARG_INPUT_ZONE";
    private static final String ARG_MANUFACTURING = "WarehouseTransferFragment.ARG_MANUFACTURING";
    private static final String ARG_WAVE_ID = "WarehouseTransferFragment.ARG_WAVE_ID";
    private static final String ARG_POSITION = "WarehouseTransferFragment.ARG_POSITION";
    private static final String ARG_COUNT = "WarehouseTransferFragment.ARG_COUNT";

    /**
     * The screen starts at SOURCE. CHOOSE_PRODUCT is used only in the input zone, until a product
     * scan picks a line. For a package level, SOURCE is where the package is scanned and the next
     * step is DESTINATION.
     */
    private enum Step { CHOOSE_PRODUCT, SOURCE, PRODUCT, LOT, DESTINATION }

    private StockPickingType mPickingType;
    private StockPicking mPicking;
    private StockPackageLevel mPackageLevel;
    private ArrayList<ErpId> mOperationIds;
    /**
     * True only when the input-zone argument is set and no picking was passed; with a picking, the
     * given ids are used.
     */
    private boolean mInputZone;
    private boolean mFromBatch;
    /**
     * Key used to look up the wave's data in BatchCacheService; when it is null the input zone
     * finds no lines.
     */
    private ErpId mWaveId;
    /**
     * Position and count are only shown as a header prefix; a count of 0 hides the prefix.
     */
    private int mPosition;
    private int mCount;

    /**
     * Open lines of the wave in the input zone, from which a product scan picks the line to
     * process.
     */
    private List<PackOperation> mCandidates = new ArrayList<>();
    /**
     * The lines being processed. Their first line gives the lot, the locations and the product.
     */
    private List<PackOperation> mOperations = new ArrayList<>();
    private ErpRecord mProduct;
    private ErpRecord mSourceLocation;
    private ErpRecord mDestinationLocation;
    /**
     * Either an existing lot's id, or only mLotName for a lot that the server makes on validation
     * (receipts); a lot counts as chosen when either is set.
     */
    private ErpId mLotId;
    private String mLotName;
    private Step mStep = Step.SOURCE;
    /**
     * Set while writes are in flight; onScan and confirm return at once while it is true.
     */
    private boolean mSaving = false;
    /** The line a split in a walk made for the done part; the walk is given its id. */
    private ErpId mDonePartId;
    /** The line that was split to make {@link #mDonePartId}. */
    private ErpId mSplitLineId;

    /**
     * Views bound in onCreateView; render returns early until the view exists.
     */
    private TextView mPickingText;
    private TextView mStepText;
    private TextView mProductText;
    private TextView mSourceText;
    private TextView mDestinationText;
    private TextView mLotText;
    private TextView mDemandText;
    private EditText mQtyInput;
    private Button mAddLotButton;
    private Button mConfirmButton;

    /**
     * Arguments of the screen; see the factory methods of WarehouseTransferActivity.
     */
    public static Bundle createArguments(StockPickingType pickingType, StockPicking picking, ArrayList<ErpId> operationIds,
                                         StockPackageLevel packageLevel, ArrayList<Long> completeIds,
                                         boolean isImmediate, boolean isFromBatch, boolean isPickingWave, boolean isCluster,
                                         boolean returnAfterLine, boolean isInputZone, boolean isManufacturing,
                                         ErpId waveId, int position, int count) {
        // The lists are stored as Serializable, so they come back from the bundle as the same
        // ArrayList types.
        Bundle args = new Bundle();
        args.putSerializable(ARG_PICKING_TYPE, pickingType);
        args.putSerializable(ARG_PICKING, picking);
        args.putSerializable(ARG_OPERATION_IDS, operationIds);
        args.putSerializable(ARG_PACKAGE_LEVEL, packageLevel);
        args.putSerializable(ARG_COMPLETE_IDS, completeIds);
        args.putBoolean(ARG_IMMEDIATE, isImmediate);
        args.putBoolean(ARG_FROM_BATCH, isFromBatch);
        args.putBoolean(ARG_PICKING_WAVE, isPickingWave);
        args.putBoolean(ARG_CLUSTER, isCluster);
        args.putBoolean(ARG_RETURN_AFTER_LINE, returnAfterLine);
        args.putBoolean(ARG_INPUT_ZONE, isInputZone);
        args.putBoolean(ARG_MANUFACTURING, isManufacturing);
        args.putSerializable(ARG_WAVE_ID, waveId);
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_COUNT, count);
        return args;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments an empty bundle is read, so every field below stays null, false or 0.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        mPickingType = (StockPickingType) args.getSerializable(ARG_PICKING_TYPE);
        mPicking = (StockPicking) args.getSerializable(ARG_PICKING);
        mPackageLevel = (StockPackageLevel) args.getSerializable(ARG_PACKAGE_LEVEL);
        mOperationIds = (ArrayList<ErpId>) args.getSerializable(ARG_OPERATION_IDS);
        // A given picking turns the input zone off, so the passed operation ids are loaded instead
        // of the cache.
        mInputZone = args.getBoolean(ARG_INPUT_ZONE) && mPicking == null;
        mFromBatch = args.getBoolean(ARG_FROM_BATCH);
        mWaveId = (ErpId) args.getSerializable(ARG_WAVE_ID);
        mPosition = args.getInt(ARG_POSITION);
        mCount = args.getInt(ARG_COUNT);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_warehouse_transfer, container, false);
        mPickingText = view.findViewById(R.id.tv_transfer_picking);
        mStepText = view.findViewById(R.id.tv_transfer_step);
        mProductText = view.findViewById(R.id.tv_transfer_product);
        mSourceText = view.findViewById(R.id.tv_transfer_source);
        mDestinationText = view.findViewById(R.id.tv_transfer_destination);
        mLotText = view.findViewById(R.id.tv_transfer_lot);
        mDemandText = view.findViewById(R.id.tv_transfer_demand);
        mQtyInput = view.findViewById(R.id.et_transfer_qty);
        mAddLotButton = view.findViewById(R.id.btn_transfer_add_lot);
        mConfirmButton = view.findViewById(R.id.btn_transfer_confirm);
        Button stopButton = view.findViewById(R.id.btn_transfer_stop);
        // Stop closes with RESULT_STOPPED. Confirm takes the same path as scanning the
        // destination.
        stopButton.setOnClickListener(v -> stop());
        mConfirmButton.setOnClickListener(v -> confirm());
        mAddLotButton.setOnClickListener(v -> openAddLot());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A package level takes precedence over the input zone, which takes precedence over the
        // given ids.
        if (mPackageLevel != null) {
            loadPackageLevelLocations();
        } else if (mInputZone) {
            loadInputZoneOperations();
        } else {
            loadOperations(mOperationIds);
        }
    }

    @Override
    public boolean shouldRewriteTitle() {
        return false;
    }

    //region Loading

    private void loadInputZoneOperations() {
        // Missing cache data leaves both lists empty, which ends in the toast and RESULT_STOPPED
        // below.
        BatchCacheData data = mWaveId != null ? BatchCacheService.getFromCache(mWaveId) : null;
        List<ErpId> pickingIds = new ArrayList<>();
        if (data != null && data.getPickings() != null) {
            for (StockPicking picking : data.getPickings()) {
                // With no picking type, every cached picking counts; otherwise only the pickings
                // of that type count.
                if (mPickingType == null || ValueHelper.eq(picking.getPickingType(), mPickingType.getId())) {
                    pickingIds.add(picking.getId());
                }
            }
        }
        List<ErpId> ids = new ArrayList<>();
        if (data != null && data.getPackOperations() != null) {
            for (PackOperation operation : data.getPackOperations()) {
                // A line is kept when it is not yet processed and its picking is one of those
                // chosen above. For example, pickings {7, 9} keep the open lines of 7 and 9 and
                // drop those of picking 8.
                if (!operation.isProcessed() && operation.getPicking() != null
                        && pickingIds.contains(operation.getPicking().getKey())) {
                    ids.add(operation.getId());
                }
            }
        }
        if (ids.isEmpty()) {
            DialogUtil.showWrongToast(getContext(), getString(R.string.toast_no_operations_found));
            finishWith(RESULT_STOPPED, null);
            return;
        }
        // Fresh values are read from the server; the cache only tells which lines are left.
        readOperations(ids, operations -> {
            // The screen waits at CHOOSE_PRODUCT until a product scan picks one of these
            // candidates.
            mCandidates = operations;
            mStep = Step.CHOOSE_PRODUCT;
            render();
        });
    }

    private void loadOperations(List<ErpId> ids) {
        // Nothing to process: report it and close with RESULT_STOPPED before any server call.
        if (ValueHelper.isEmpty(ids)) {
            DialogUtil.showWrongToast(getContext(), getString(R.string.toast_no_operations_found));
            finishWith(RESULT_STOPPED, null);
            return;
        }
        readOperations(ids, operations -> {
            // The server may return fewer lines than were asked for; an empty answer closes the
            // screen the same way.
            if (operations.isEmpty()) {
                DialogUtil.showWrongToast(getContext(), getString(R.string.toast_no_operations_found));
                finishWith(RESULT_STOPPED, null);
                return;
            }
            selectOperations(operations);
        });
    }

    private void readOperations(List<ErpId> ids, Consumer<List<PackOperation>> onLoaded) {
        // The progress dialog is hidden in onFinish, after both success and failure.
        ProgressDialog progress = DialogUtil.showProgress(R.string.progress_loading, getActivity());
        ErpService.getInstance().getDataService().loadModelData(PackOperation.getModel(), ids,
                PackOperation.fields(PackOperation.getFields()), new JsonResponseHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        // A detached fragment drops the answer, so onLoaded is not called.
                        if (!isAdded()) {
                            return;
                        }
                        // A null or empty result becomes an empty list, so callers only check
                        // isEmpty.
                        List<PackOperation> operations = ValueHelper.isEmpty(response.getResult())
                                ? new ArrayList<>() : ValueHelper.convertRecords(response.getResult(), PackOperation.converter());
                        onLoaded.accept(operations);
                    }

                    @Override
                    public void onFinish() {
                        DialogUtil.hideDialog(progress);
                    }
                });
    }

    /**
     * Makes the given lines (one product) the operation to process and reads their product and
     * locations.
     */
    private void selectOperations(List<PackOperation> operations) {
        // Copied so that later changes to the caller's list do not touch the processed lines.
        mOperations = new ArrayList<>(operations);
        PackOperation first = mOperations.get(0);
        // The lot shown and written comes from the first line only.
        mLotId = first.getLot() != null ? first.getLot().getKey() : null;
        mLotName = first.getLot() != null ? first.getLot().getValue() : null;
        // The done quantities already on the lines are added up to start the counter, so a resumed
        // operation continues from them. For example, done 2 and 1.5 start it at 3.5.
        float done = 0;
        for (PackOperation operation : mOperations) {
            done += operation.getDoneQTY();
        }
        mQtyInput.setText(ValueHelper.floatToString(done));
        // Steps run in order: read the locations, then the product, then set the step and render.
        // tracking must be known before nextAfterProduct runs.
        readLocations(first.getLocation(), first.getDestination(), () -> {
            readProduct(first.getProduct().getKey(), product -> {
                mProduct = product;
                // In the input zone the source step is skipped, because the line was picked by its
                // product.
                mStep = mInputZone ? Step.PRODUCT : Step.SOURCE;
                if (mInputZone) {
                    // The product scan chose the line: one unit is counted already.
                    addQuantity(1);
                    mStep = nextAfterProduct();
                }
                render();
            });
        });
    }

    private void loadPackageLevelLocations() {
        // A package level needs no product, so only the locations are read before the package
        // step.
        readLocations(mPackageLevel.getSource(), mPackageLevel.getDestination(), () -> {
            mStep = Step.SOURCE;
            render();
        });
    }

    /**
     * Reads the source and destination locations (either may be missing), then goes on.
     */
    private void readLocations(ErpIdPair source, ErpIdPair destination, Runnable onLoaded) {
        // Only locations the caller knows are asked for, and source and destination are read in
        // one request.
        List<ErpId> ids = new ArrayList<>();
        if (source != null) ids.add(source.getKey());
        if (destination != null) ids.add(destination.getKey());
        // With neither location, the step goes on at once and both location fields keep their
        // current values.
        if (ids.isEmpty()) {
            onLoaded.run();
            return;
        }
        ErpService.getInstance().getDataService().loadModelData("stock.location", ids,
                ErpRecord.fields(locationFields()), new JsonResponseHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        if (!isAdded()) {
                            return;
                        }
                        // A null result is handled as no records. When source and destination are
                        // the same location, both fields get the same record.
                        for (ErpRecord location : response.getResult() != null ? response.getResult() : new ArrayList<ErpRecord>()) {
                            if (source != null && ValueHelper.eq(location.getId(), source.getKey())) {
                                mSourceLocation = location;
                            }
                            if (destination != null && ValueHelper.eq(location.getId(), destination.getKey())) {
                                mDestinationLocation = location;
                            }
                        }
                        onLoaded.run();
                    }
                });
    }

    /**
     * The barcode field is asked for only on version 9 and higher; matchesLocation can then only
     * match older locations by name or display name.
     */
    private static String[] locationFields() {
        return ErpService.getInstance().isV9AndHigher()
                ? new String[]{"id", "name", "display_name", "barcode"}
                : new String[]{"id", "name", "display_name"};
    }

    private void readProduct(ErpId productId, Consumer<ErpRecord> onLoaded) {
        // tracking is read only from version 9, so before it isTracked is false and no lot step
        // occurs. ean13 plays the part of the barcode field on older servers.
        String[] fields = ErpService.getInstance().isV9AndHigher()
                ? new String[]{"id", "name", "display_name", "barcode", "default_code", "tracking"}
                : new String[]{"id", "name", "display_name", "ean13", "default_code"};
        fields = FieldsProvider.getInstance().filterFields("product.product", fields);
        ErpService.getInstance().getDataService().loadModelData("product.product", Collections.singletonList(productId),
                ErpRecord.fields(fields), new JsonResponseHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        // Only the first record is passed on. An empty answer never calls
                        // onLoaded.
                        if (isAdded() && !ValueHelper.isEmpty(response.getResult())) {
                            onLoaded.accept(response.getResult().get(0));
                        }
                    }
                });
    }

    //endregion

    //region Scanning

    @Override
    public void onScan(String barcode) {
        // Scans are ignored while saving and when the code is empty.
        if (mSaving || ValueHelper.isEmpty(barcode)) {
            return;
        }
        switch (mStep) {
            case CHOOSE_PRODUCT:
                chooseProduct(barcode);
                break;
            case SOURCE:
                // For a package level, either the package name or the source location is accepted,
                // and the next step is DESTINATION.
                if (mPackageLevel != null ? matchesPackage(barcode) || matchesLocation(mSourceLocation, barcode)
                        : matchesLocation(mSourceLocation, barcode)) {
                    mStep = mPackageLevel != null ? Step.DESTINATION : Step.PRODUCT;
                    render();
                } else if (mPackageLevel == null && matchesProduct(barcode)) {
                    // Scanning the product first confirms the source as well.
                    addQuantity(1);
                    // The product may lead to the lot step when it is tracked and has no lot yet.
                    mStep = nextAfterProduct();
                    render();
                } else {
                    showWrongToast(getString(R.string.transfer_wrong_source, barcode));
                }
                break;
            case PRODUCT:
                // Every product scan counts one unit. The first one moves on to LOT or
                // DESTINATION.
                if (matchesProduct(barcode)) {
                    addQuantity(1);
                    mStep = nextAfterProduct();
                    render();
                } else {
                    showWrongToast(getString(R.string.transfer_wrong_product, barcode));
                }
                break;
            case LOT:
                scanLot(barcode);
                break;
            case DESTINATION:
                // At DESTINATION the product can still be scanned to count more units. A code
                // matching the known destination confirms; any other code is looked up as a new
                // destination.
                if (mPackageLevel == null && matchesProduct(barcode)) {
                    addQuantity(1);
                    render();
                } else if (matchesLocation(mDestinationLocation, barcode)) {
                    confirm();
                } else {
                    searchDestination(barcode);
                }
                break;
        }
    }

    private Step nextAfterProduct() {
        // LOT is needed only for a tracked product with neither a lot id nor a lot name. When the
        // first line already carries a lot, the flow goes straight to DESTINATION.
        return isTracked() && mLotId == null && ValueHelper.isEmpty(mLotName) ? Step.LOT : Step.DESTINATION;
    }

    private void chooseProduct(String barcode) {
        // Distinct product ids of the candidates, so that the search can only find products that
        // still have open lines.
        List<ErpId> productIds = new ArrayList<>();
        for (PackOperation operation : mCandidates) {
            if (operation.getProduct() != null && !productIds.contains(operation.getProduct().getKey())) {
                productIds.add(operation.getProduct().getKey());
            }
        }
        List<Object> domain = new ArrayList<>();
        domain.add(OEDomain.in("id", productIds));
        // The terms are combined as: id is among the candidates' products, and either the barcode
        // (ean13 before version 9) or the internal reference equals the code.
        Collections.addAll(domain, OEDomain.or(productBarcodeTerms(barcode)));
        ErpService.getInstance().getDataService().loadData("product.product", ErpRecord.fields("id", "name", "display_name"),
                null, domain, ErpPageController.unlimitedUnsorted(), new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        if (!isAdded()) {
                            return;
                        }
                        if (response.getResult() == null || ValueHelper.isEmpty(response.getResult().getRecords())) {
                            showWrongToast(getString(R.string.transfer_wrong_product, barcode));
                            return;
                        }
                        // When several products match, the first record is taken.
                        ErpId productId = response.getResult().getRecords().get(0).getId();
                        List<PackOperation> lines = new ArrayList<>();
                        for (PackOperation operation : mCandidates) {
                            if (operation.getProduct() != null && ValueHelper.eq(operation.getProduct().getKey(), productId)) {
                                lines.add(operation);
                                // One line at a time in the input zone: it is returned by id.
                                break;
                            }
                        }
                        if (lines.isEmpty()) {
                            showWrongToast(getString(R.string.transfer_wrong_product, barcode));
                        } else {
                            selectOperations(lines);
                        }
                    }
                });
    }

    /**
     * Terms for the product search in chooseProduct; matchesProduct compares the same fields
     * locally.
     */
    private List<Object> productBarcodeTerms(String barcode) {
        List<Object> terms = new ArrayList<>();
        terms.add(OEDomain.eq(ErpService.getInstance().isV9AndHigher() ? "barcode" : "ean13", barcode));
        terms.add(OEDomain.eq("default_code", barcode));
        return terms;
    }

    private boolean matchesProduct(String barcode) {
        if (mProduct == null) {
            return false;
        }
        // Exact, case-sensitive comparison with barcode, ean13 or internal reference, whichever
        // the loaded product holds.
        return barcode.equals(mProduct.getStringValue("barcode")) || barcode.equals(mProduct.getStringValue("ean13"))
                || barcode.equals(mProduct.getStringValue("default_code"));
    }

    private static boolean matchesLocation(ErpRecord location, String barcode) {
        if (location == null) {
            return false;
        }
        // The barcode must match exactly, while the name and display name match ignoring case, so
        // typed location names work.
        return barcode.equals(location.getStringValue("barcode")) || barcode.equalsIgnoreCase(location.getName())
                || barcode.equalsIgnoreCase(location.getDisplayName());
    }

    private boolean matchesPackage(String barcode) {
        // The package is matched by its shown name, exactly.
        return mPackageLevel != null && mPackageLevel.getPackage() != null && barcode.equals(mPackageLevel.getPackage().getValue());
    }

    private boolean isTracked() {
        if (mProduct == null) {
            return false;
        }
        String tracking = mProduct.getStringValue("tracking");
        // Both "lot" and "serial" tracking call for a lot; any other value counts as untracked.
        return "lot".equals(tracking) || "serial".equals(tracking);
    }

    private void scanLot(String barcode) {
        // A product scan during the lot step still counts a unit and keeps waiting for the lot.
        if (matchesProduct(barcode)) {
            addQuantity(1);
            render();
            return;
        }
        // Without a picking type the code is UNKNOWN, so the branch below is not taken.
        StockPickingCode code = mPickingType != null ? mPickingType.getPickingTypeCode() : StockPickingCode.UNKNOWN;
        // Only receipts whose type allows creating lots take the scan as a new lot name, without a
        // server lookup; any previous lot id is cleared.
        if (mPickingType != null && mPickingType.getCreateLotSetting() && code == StockPickingCode.INCOMING) {
            // Receipts may name new lots; the lot is made when the line is validated.
            mLotName = barcode;
            mLotId = null;
            mStep = Step.DESTINATION;
            render();
            return;
        }
        // mProduct is set here, because the lot step is reached only when isTracked found a
        // product. The lot is searched by name for this product only, and the first hit is used.
        Object[] domain = {OEDomain.eq("name", barcode), OEDomain.eq("product_id", mProduct.getId())};
        ErpService.getInstance().getDataService().loadData(StockProductionLot.getModel(), ErpRecord.fields("id", "name"),
                null, domain, ErpPageController.unlimitedUnsorted(), new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        if (!isAdded()) {
                            return;
                        }
                        if (response.getResult() == null || ValueHelper.isEmpty(response.getResult().getRecords())) {
                            showWrongToast(getString(R.string.transfer_wrong_lot, barcode));
                            return;
                        }
                        ErpRecord lot = response.getResult().getRecords().get(0);
                        mLotId = lot.getId();
                        mLotName = lot.getName();
                        mStep = Step.DESTINATION;
                        render();
                    }
                });
    }

    private void searchDestination(String barcode) {
        // Matching is by barcode from version 9 and by name before it. The first location found
        // becomes the destination, and the operation is written at once.
        Object[] domain = {OEDomain.eq(ErpService.getInstance().isV9AndHigher() ? "barcode" : "name", barcode)};
        ErpService.getInstance().getDataService().loadData("stock.location", ErpRecord.fields(locationFields()), null, domain,
                ErpPageController.unlimitedUnsorted(), new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        if (!isAdded()) {
                            return;
                        }
                        if (response.getResult() == null || ValueHelper.isEmpty(response.getResult().getRecords())) {
                            showWrongToast(getString(R.string.transfer_wrong_destination, barcode));
                            return;
                        }
                        mDestinationLocation = response.getResult().getRecords().get(0);
                        confirm();
                    }
                });
    }

    //endregion

    //region Lot dialog

    private void openAddLot() {
        // The dialog needs a line and the picking type; without them the button does nothing.
        if (mOperations.isEmpty() || mPickingType == null) {
            return;
        }
        AddLotDialogFragment.newInstance(mOperations.get(0), StockProductionLot.getModel(), mPickingType)
                .show(requireActivity().getSupportFragmentManager(), "add_lot");
    }

    /**
     * Called by {@link AddLotDialogFragment}: a chosen existing lot, or the name (and expiry date,
     * may be null) of a lot to create for the product.
     */
    public void onCreateLotCallback(String name, Object dateValue, ErpId existingLotId) {
        // An existing lot is taken as it is, without a server call.
        if (existingLotId != null) {
            mLotId = existingLotId;
            mLotName = name;
            afterLotChosen();
            return;
        }
        if (ValueHelper.isEmpty(name) || mProduct == null) {
            return;
        }
        ErpRecord lot = new ErpRecord();
        lot.put("name", name);
        lot.put("product_id", mProduct.getId());
        // The company is set only when the picking type carries one.
        if (mPickingType != null && mPickingType.getCompanyId() != null) {
            lot.put("company_id", mPickingType.getCompanyId().getKey());
        }
        if (dateValue != null) {
            // The expiry field is expiration date from version 14 and life date before it. It is
            // written only when the model has that field.
            String field = ErpService.getInstance().isV14AndHigher() ? StockProductionLot.FIELD_EXPIRATION_DATE : StockProductionLot.FIELD_LIFE_DATE;
            if (FieldsProvider.getInstance().isContainsField(StockProductionLot.getModel(), field)) {
                // A Date is converted to the server's date-time string; any other value is passed
                // unchanged.
                lot.put(field, dateValue instanceof Date ? ValueHelper.getConvertedDateTimeToString((Date) dateValue) : dateValue);
            }
        }
        ProgressDialog progress = DialogUtil.showProgress(R.string.progress_loading, getActivity());
        ErpService.getInstance().getDataService().createModel(lot, StockProductionLot.getModel(), null,
                new JsonResponseHandler<ErpNewRecordResponse>() {
                    @Override
                    public void onSuccess(ErpNewRecordResponse response) {
                        // The new lot's id is kept even if the fragment has left the screen; only
                        // the step change and render need it attached.
                        mLotId = response.getResult();
                        mLotName = name;
                        if (isAdded()) {
                            afterLotChosen();
                        }
                    }

                    @Override
                    public void onFinish() {
                        DialogUtil.hideDialog(progress);
                    }
                });
    }

    private void afterLotChosen() {
        // When the lot was added from another step, such as DESTINATION, the step stays and only
        // the display refreshes.
        if (mStep == Step.LOT) {
            mStep = Step.DESTINATION;
        }
        render();
    }

    //endregion

    //region Saving

    private void addQuantity(float increment) {
        // The count is kept in the input's text, so typed values and scans add up. For example,
        // typing 4 and then scanning the product gives 5.
        float qty = currentQty() + increment;
        mQtyInput.setText(ValueHelper.floatToString(qty));
    }

    private float currentQty() {
        // Text that does not parse counts as 0.
        Float value = ValueHelper.dataToFloat(mQtyInput.getText().toString());
        return value != null ? value : 0;
    }

    /**
     * The total demand is the sum of the lines' product quantities; it decides between a partial
     * and a full result.
     */
    private float demand() {
        float demand = 0;
        for (PackOperation operation : mOperations) {
            demand += operation.getProductQTY();
        }
        return demand;
    }

    /**
     * Writes the operation and closes the screen with its result.
     */
    private void confirm() {
        if (mSaving) {
            return;
        }
        // A package level skips the quantity and lot checks and is written as a whole.
        if (mPackageLevel != null) {
            savePackageLevel();
            return;
        }
        if (mOperations.isEmpty()) {
            return;
        }
        // A tracked product needs a lot before anything is written.
        if (isTracked() && mLotId == null && ValueHelper.isEmpty(mLotName)) {
            showWrongToast(getString(R.string.transfer_lot_required));
            return;
        }
        float qty = currentQty();
        // Zero or a negative count is refused before any request is sent.
        if (qty <= 0) {
            showWrongToast(getString(R.string.please_input_correct_qty));
            return;
        }
        // Reset once the last line is written or on a failure, so a failed save can be tried
        // again.
        mSaving = true;
        ProgressDialog progress = DialogUtil.showProgress(R.string.progress_loading, getActivity());
        saveLines(0, qty, progress);
    }

    /**
     * Writes the lines one after the other: each line takes up to its demand, the last line takes
     * what remains.
     */
    private void saveLines(int index, float remaining, ProgressDialog progress) {
        // The quantity is re-read from the input rather than taken from remaining. For example,
        // demand 10 and count 7 gives partial true and RESULT_OPERATION_PARTIAL.
        if (index >= mOperations.size()) {
            DialogUtil.hideDialog(progress);
            mSaving = false;
            float done = currentQty();
            boolean partial = done < demand();
            Intent data = resultData(mOperations.get(0));
            // The id of the done part replaces the first line's id, so a walk goes on with the
            // done part.
            if (mDonePartId != null) {
                data.putExtra(EXTRA_PACK_OPERATION_ID, mDonePartId);
            }
            data.putExtra(EXTRA_NEED_SPLIT, partial);
            finishWith(partial ? RESULT_OPERATION_PARTIAL : RESULT_OPERATION_DONE, data);
            return;
        }
        PackOperation operation = mOperations.get(index);
        boolean last = index == mOperations.size() - 1;
        // The last line takes whatever remains, even above its demand. For example, with demands 3
        // and 5 and a count of 10, the lines get 3 and 7. With a count of 2 they get 2 and 0.
        float lineQty = last ? remaining : Math.min(remaining, operation.getProductQTY());
        ErpRecord values = new ErpRecord();
        values.put(PackOperation.getFieldDoneQty(), lineQty);
        // Version 17 also marks the line as picked whenever it gets any quantity.
        if (ErpService.getInstance().isV17()) {
            values.put("picked", lineQty > 0);
        }
        // Of several lines, one with a lot of its own (a reserved serial number) keeps it.
        boolean ownLot = operation.getLot() != null && mOperations.size() > 1;
        // A lot id takes precedence over a lot name; only one of them is written.
        if (mLotId != null && !ownLot) {
            values.put("lot_id", mLotId);
        } else if (!ownLot && !ValueHelper.isEmpty(mLotName)) {
            values.put("lot_name", mLotName);
        }
        // The destination is written only when it differs from the line's own destination.
        if (mDestinationLocation != null && (operation.getDestination() == null
                || !ValueHelper.eq(operation.getDestination().getKey(), mDestinationLocation.getId()))) {
            values.put("location_dest_id", mDestinationLocation.getId());
        }
        // In a batch, a line given more than zero but less than its demand is split, not just
        // updated. The split then goes on with the next line, or ends the chain on failure.
        if (mFromBatch && lineQty > 0 && lineQty < operation.getProductQTY()) {
            splitLine(operation, lineQty, values, () -> saveLines(index + 1, Math.max(0, remaining - lineQty), progress), () -> {
                DialogUtil.hideDialog(progress);
                mSaving = false;
            });
            return;
        }
        ErpService.getInstance().getDataService().updateModel(values, operation.getId(), PackOperation.getModel(),
                new JsonResponseHandler<ErpBooleanResponse>() {
                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                        // The next line gets what is left, never less than 0.
                        saveLines(index + 1, Math.max(0, remaining - lineQty), progress);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        DialogUtil.hideDialog(progress);
                        mSaving = false;
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        DialogUtil.hideDialog(progress);
                        mSaving = false;
                    }
                });
    }

    /**
     * Splits a line partly done in a walk: the line keeps the rest to do, and a new line of the
     * same move takes the done part with the given values. The walk is given the new line's id, so
     * the rest comes back.
     */
    private void splitLine(PackOperation operation, float doneQty, ErpRecord values, Runnable onSaved, Runnable onFail) {
        // The original line keeps the rest to do with nothing done. For example, demand 5 and 2
        // done leave 3 reserved here, and a new line holds the 2 done.
        ErpRecord rest = new ErpRecord();
        rest.put(PackOperation.getFieldDoneQty(), 0);
        // From 17 one field holds both quantities: the rest to do is put last.
        rest.put(PackOperation.getReservedQtyField(), operation.getProductQTY() - doneQty);
        // The done part is built by PackingFragment.splitOperation from the line and the done
        // quantity. The values written for the line then overwrite its fields.
        ErpRecord donePart = PackingFragment.splitOperation(operation, doneQty).getModel();
        donePart.putAll(values);
        // The done part is linked to the same move as the line it came from.
        if (operation.getMoveId() != null) {
            donePart.put(PackOperation.FIELD_MOVE, operation.getMoveId().getKey());
        }
        ErpDataService service = ErpService.getInstance().getDataService();
        service.updateModel(rest, operation.getId(), PackOperation.getModel(), new FailHandler<ErpBooleanResponse>(onFail) {
            @Override
            public void onSuccess(ErpBooleanResponse response) {
                // When this line was split before in this screen, for example on a retry after a
                // later line failed, the earlier done part is updated instead of a second one
                // being made.
                if (mDonePartId != null && ValueHelper.eq(operation.getId(), mSplitLineId)) {
                    // The line was split already: its done part takes the values.
                    service.updateModel(values, mDonePartId, PackOperation.getModel(), new FailHandler<ErpBooleanResponse>(onFail) {
                        @Override
                        public void onSuccess(ErpBooleanResponse response) {
                            onSaved.run();
                        }
                    });
                    return;
                }
                service.createModel(donePart, PackOperation.getModel(), null, new FailHandler<ErpNewRecordResponse>(onFail) {
                    @Override
                    public void onSuccess(ErpNewRecordResponse response) {
                        // Remembered for the result extra and for a repeat split of the same line.
                        mDonePartId = response.getResult();
                        mSplitLineId = operation.getId();
                        onSaved.run();
                    }
                });
            }
        });
    }

    /**
     * A package level is written in one request: marked done, with the destination when one is
     * known.
     */
    private void savePackageLevel() {
        mSaving = true;
        ErpRecord values = new ErpRecord();
        values.put("is_done", true);
        if (mDestinationLocation != null) {
            values.put("location_dest_id", mDestinationLocation.getId());
        }
        ProgressDialog progress = DialogUtil.showProgress(R.string.progress_loading, getActivity());
        ErpService.getInstance().getDataService().updateModel(values, mPackageLevel.getId(), StockPackageLevel.getModel(),
                new JsonResponseHandler<ErpBooleanResponse>() {
                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                        Intent data = new Intent();
                        if (mPicking != null) {
                            data.putExtra(EXTRA_PICKING, (ErpRecord) mPicking);
                        }
                        data.putExtra(PICKING_WAS_CHANGED, false);
                        finishWith(RESULT_PACKAGE_DONE, data);
                    }

                    @Override
                    public void onFinish() {
                        // Runs after success as well, while the activity is already finishing.
                        DialogUtil.hideDialog(progress);
                        mSaving = false;
                    }
                });
    }

    /**
     * The product is copied into the result, and the picking comes from the field or, failing
     * that, from the line's picking reference.
     */
    private Intent resultData(PackOperation operation) {
        Intent data = new Intent();
        if (mProduct != null) {
            data.putExtra(EXTRA_PRODUCT, new ErpRecord(mProduct));
        }
        ErpRecord picking = mPicking;
        if (picking == null && operation.getPicking() != null) {
            picking = new ErpRecord(operation.getPicking());
        }
        if (picking != null) {
            data.putExtra(EXTRA_PICKING, picking);
        }
        data.putExtra(EXTRA_PACK_OPERATION_ID, operation.getId());
        data.putExtra(PICKING_WAS_CHANGED, false);
        return data;
    }

    /**
     * Stops processing: the screen closes with {@link #RESULT_STOPPED}.
     */
    public void stop() {
        finishWith(RESULT_STOPPED, null);
    }

    private void finishWith(int resultCode, Intent data) {
        // A fragment without an activity cannot set a result, so nothing happens.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setResult(resultCode, data);
        activity.finish();
    }

    //endregion

    private void render() {
        // Load callbacks may arrive before the view exists or after the fragment has left.
        if (!isAdded() || getView() == null) {
            return;
        }
        // The position is shown as at least 1, so position 0 with count 3 shows as 1 of 3. A count
        // of 0 leaves the prefix empty.
        String progress = mCount > 0 ? getString(R.string.transfer_position_format, Math.max(mPosition, 1), mCount) + " " : "";
        // The heading falls back from the passed picking, to the first line's picking, to the
        // picking type's name.
        String pickingName = mPicking != null ? mPicking.getName()
                : !mOperations.isEmpty() && mOperations.get(0).getPicking() != null ? mOperations.get(0).getPicking().getValue()
                : mPickingType != null ? mPickingType.getDisplayName() : "";
        mPickingText.setText(progress + (pickingName != null ? pickingName : ""));

        // A package level has no quantity or lot, so those widgets are hidden.
        if (mPackageLevel != null) {
            mProductText.setText(getString(R.string.transfer_package_format,
                    mPackageLevel.getPackage() != null ? mPackageLevel.getPackage().getValue() : ""));
            mDemandText.setVisibility(View.GONE);
            mQtyInput.setVisibility(View.GONE);
            mAddLotButton.setVisibility(View.GONE);
            mLotText.setVisibility(View.GONE);
        } else {
            mProductText.setText(mProduct != null ? mProduct.getDisplayName()
                    : mStep == Step.CHOOSE_PRODUCT ? getString(R.string.transfer_remaining_lines, mCandidates.size()) : "");
            mDemandText.setText(getString(R.string.transfer_demand_format, ValueHelper.floatToString(demand())));
            mDemandText.setVisibility(mOperations.isEmpty() ? View.GONE : View.VISIBLE);
            mQtyInput.setVisibility(mOperations.isEmpty() ? View.GONE : View.VISIBLE);
            boolean tracked = isTracked();
            mLotText.setVisibility(tracked ? View.VISIBLE : View.GONE);
            mLotText.setText(getString(R.string.transfer_lot_format, mLotName != null ? mLotName : "-"));
            // The add-lot button appears under the same conditions that openAddLot checks, with
            // tracking required as well.
            mAddLotButton.setVisibility(tracked && mPickingType != null ? View.VISIBLE : View.GONE);
        }
        mSourceText.setText(getString(R.string.transfer_source_format, mSourceLocation != null ? mSourceLocation.getDisplayName() : "-"));
        mDestinationText.setText(getString(R.string.transfer_destination_format,
                mDestinationLocation != null ? mDestinationLocation.getDisplayName() : "-"));
        int prompt;
        switch (mStep) {
            case CHOOSE_PRODUCT:
            case PRODUCT:
                prompt = R.string.transfer_step_product;
                break;
            case SOURCE:
                prompt = mPackageLevel != null ? R.string.transfer_step_package : R.string.transfer_step_source;
                break;
            case LOT:
                prompt = R.string.transfer_step_lot;
                break;
            default:
                prompt = R.string.transfer_step_destination;
                break;
        }
        mStepText.setText(prompt);
        // Confirm is enabled only at DESTINATION, once the earlier steps are done.
        mConfirmButton.setEnabled(mStep == Step.DESTINATION);
    }
}
