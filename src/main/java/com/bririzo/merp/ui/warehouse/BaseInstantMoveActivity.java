/*
 * Guides a stock move through the Step states by barcode scans, keeping each found record in a
 * field and redrawing the screen with render after every change. Each scan is looked up on the
 * server with a one-record search, and the found callback stores the record and advances mStep.
 * Move builds a stock.picking of the chosen operation type, then chains asynchronous calls:
 * create, confirm, reserve, mark the product lines or the package level done, and validate. mBusy
 * is set while that chain runs and is cleared by failed or by the validation callbacks. reset
 * clears the scanned state afterwards.
 */
package com.bririzo.merp.ui.warehouse;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import com.annimon.stream.function.Consumer;
import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.model.fields.fields2many.impl.OE2ManyCreateOperation;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ScannerActivity;
import com.bririzo.merp.ui.warehouse.model.PackOperation;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.StockProductionLot;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;
import com.bririzo.merp.ui.warehouse.remote.WarehouseService;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.ui.warehouse.util.StockPickingCode;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Moves stock at once by scanning: the source location, then what is moved (a product with its
 * lot and quantity, or a whole package), then the destination location. "Move" creates a transfer
 * of the screen's operation type on the server (create, confirm, reserve), sets what was scanned
 * as done and validates it. The subclasses choose the operation type and whether products or
 * packages are moved.
 */
public abstract class BaseInstantMoveActivity extends ScannerActivity {

    /**
     * Scan order is SOURCE, then ITEM, then LOT (only for lot- or serial-tracked products), then
     * DESTINATION. READY is reached once a destination is found and is the only step that enables
     * Move.
     */
    protected enum Step { SOURCE, ITEM, LOT, DESTINATION, READY }

    /**
     * Operation type used for the new transfer; scans are refused while it is null.
     */
    private StockPickingType mPickingType;
    private ErpRecord mSource;
    private ErpRecord mProduct;
    private ErpRecord mPackage;
    private ErpRecord mLot;
    private ErpRecord mDestination;
    /**
     * Decides what onScan looks the next scan up as, and which prompt render shows.
     */
    private Step mStep = Step.SOURCE;
    /**
     * True from the start of the Move chain until failed or the validation callbacks clear it;
     * scans are ignored meanwhile.
     */
    private boolean mBusy = false;

    private TextView mTypeText;
    private TextView mStepText;
    private TextView mSourceText;
    private TextView mItemText;
    private TextView mLotText;
    private TextView mDestinationText;
    private EditText mQtyInput;
    private Button mMoveButton;

    /**
     * @return the title of the screen
     */
    @StringRes
    protected abstract int getTitleRes();

    /**
     * @return true when whole packages are moved, false for products
     */
    protected abstract boolean isPackageMove();

    /**
     * @return the codes of the operation types this screen may use; empty for any type
     */
    protected abstract List<StockPickingCode> getAllowedTypeCodes();

    /**
     * @return true when the source location is taken from the operation type (the scan starts
     * with what is moved)
     */
    protected boolean isSourceFromType() {
        // By default the source location is scanned first.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the views inflated below use it.
        setTheme(R.style.WarehouseTransferTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instant_move);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setDisplayHomeEnabled(true);
        toolbar.setTitle(getTitleRes());

        mTypeText = findViewById(R.id.tv_move_type);
        mStepText = findViewById(R.id.tv_move_step);
        mSourceText = findViewById(R.id.tv_move_source);
        mItemText = findViewById(R.id.tv_move_item);
        mLotText = findViewById(R.id.tv_move_lot);
        mDestinationText = findViewById(R.id.tv_move_destination);
        mQtyInput = findViewById(R.id.et_move_qty);
        mMoveButton = findViewById(R.id.btn_move);
        Button clearButton = findViewById(R.id.btn_move_clear);
        View scanButton = findViewById(R.id.btn_move_scan);
        mMoveButton.setOnClickListener(v -> move());
        clearButton.setOnClickListener(v -> reset());
        scanButton.setOnClickListener(v -> scanWithCamera());
        // Package moves take no quantity, so the field is hidden; move() also skips the quantity
        // check for them.
        mQtyInput.setVisibility(isPackageMove() ? View.GONE : View.VISIBLE);
        // Tapping the type line reloads the allowed types and offers the choice again.
        mTypeText.setOnClickListener(v -> loadPickingTypes());

        // render runs before the types arrive, so the screen starts with "-" placeholders and the
        // SOURCE prompt.
        loadPickingTypes();
        render();
    }

    //region Operation type

    private void loadPickingTypes() {
        List<Object> domain = new ArrayList<>();
        List<String> codes = new ArrayList<>();
        // When there are no allowed codes, no code filter is added, so types of any code are
        // loaded.
        for (StockPickingCode code : getAllowedTypeCodes()) {
            codes.add(code.getValue());
        }
        if (!codes.isEmpty()) {
            domain.add(OEDomain.in(StockPickingType.FIELD_CODE, codes));
        }
        List<ErpId> companies = ErpService.getInstance().getSession().getAllowedCompaniesIds();
        // Types are limited to the session's allowed companies only on v13 and higher, and only
        // when that list is not empty.
        if (ErpService.getInstance().isV13AndHigher() && !ValueHelper.isEmpty(companies)) {
            domain.add(OEDomain.in(StockPickingType.FIELD_COMPANY, companies));
        }
        ErpService.getInstance().getDataService().loadData(StockPickingType.getModel(),
                StockPickingType.fields(StockPickingType.getFields()), null, domain, ErpPageController.unlimitedUnsorted(),
                new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        // A null result is treated like an empty list.
                        List<StockPickingType> types = response.getResult() == null ? new ArrayList<>()
                                : ValueHelper.convertRecords(response.getResult().getRecords(), StockPickingType.converter());
                        if (types.isEmpty()) {
                            Toast.makeText(BaseInstantMoveActivity.this, R.string.move_no_operation_type, Toast.LENGTH_LONG).show();
                        } else if (types.size() == 1) {
                            setPickingType(types.get(0));
                        } else {
                            List<String> names = new ArrayList<>();
                            for (StockPickingType type : types) {
                                names.add(type.getDisplayName() != null ? type.getDisplayName() : type.getName());
                            }
                            // The chooser shows display names, falling back to the plain name, and
                            // the chosen position indexes the same types list. If the second
                            // callback runs while no type is set yet, the first type is taken, so
                            // scans are not refused for lack of a type.
                            DialogUtil.showChooseOneDialog(BaseInstantMoveActivity.this, getString(R.string.move_choose_operation_type),
                                    names, position -> setPickingType(types.get(position)), () -> {
                                        if (mPickingType == null) {
                                            setPickingType(types.get(0));
                                        }
                                    });
                        }
                    }
                });
    }

    private void setPickingType(StockPickingType type) {
        mPickingType = type;
        // When the source comes from the type, it is filled from the type's default and the SOURCE
        // step is skipped. A later step is left as it is, so switching types mid-scan keeps the
        // scanned item.
        if (isSourceFromType() && type.getDefaultSource() != null) {
            ErpRecord source = new ErpRecord(type.getDefaultSource());
            mSource = source;
            if (mStep == Step.SOURCE) {
                mStep = Step.ITEM;
            }
        }
        render();
    }

    //endregion

    //region Scanning

    @Override
    public void onScan(String barcode) {
        // Empty scans and scans made during the Move chain are dropped silently.
        if (mBusy || ValueHelper.isEmpty(barcode)) {
            return;
        }
        // Without a type the transfer cannot be created, so the scan is refused with a hint.
        if (mPickingType == null) {
            Toast.makeText(this, R.string.move_choose_operation_type, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each case either advances mStep in the found callback, or shows a wrong-scan message and
        // leaves the step unchanged.
        switch (mStep) {
            case SOURCE:
                findLocation(barcode, location -> {
                    mSource = location;
                    mStep = Step.ITEM;
                    render();
                }, R.string.transfer_wrong_source);
                break;
            case ITEM:
                if (isPackageMove()) {
                    findPackage(barcode);
                } else {
                    findProduct(barcode);
                }
                break;
            case LOT:
                findLot(barcode);
                break;
            case DESTINATION:
            case READY:
                // At DESTINATION or READY, scanning the current product again counts one more unit
                // instead of looking up a location; for example, a quantity of 2 becomes 3. This
                // check runs first, so a matching product code is not searched as a location here.
                if (!isPackageMove() && mProduct != null && matches(mProduct, barcode)) {
                    addQuantity();
                    return;
                }
                // A location scanned in READY replaces the destination, so the last location
                // scanned wins.
                findLocation(barcode, location -> {
                    mDestination = location;
                    mStep = Step.READY;
                    render();
                }, R.string.transfer_wrong_destination);
                break;
        }
    }

    /**
     * Compares the scan with the product's code fields. The fields requested in findProduct differ
     * by version: barcode from v9, ean13 before it.
     */
    private static boolean matches(ErpRecord product, String barcode) {
        return barcode.equals(product.getStringValue("barcode")) || barcode.equals(product.getStringValue("default_code"))
                || barcode.equals(product.getStringValue("ean13"));
    }

    private void findLocation(String barcode, Consumer<ErpRecord> onFound, @StringRes int wrongMessage) {
        // From v9 a location is found by barcode or by name; before v9 it is found by name alone.
        // The or-terms are spread into the domain list.
        boolean v9 = ErpService.getInstance().isV9AndHigher();
        List<Object> domain = new ArrayList<>();
        if (v9) {
            Collections.addAll(domain, OEDomain.or(OEDomain.eq("barcode", barcode), OEDomain.eq("name", barcode)));
        } else {
            domain.add(OEDomain.eq("name", barcode));
        }
        search("stock.location", new String[]{"id", "name", "display_name", "usage"}, domain, onFound,
                () -> wrong(getString(wrongMessage, barcode)));
    }

    private void findProduct(String barcode) {
        boolean v9 = ErpService.getInstance().isV9AndHigher();
        List<Object> domain = new ArrayList<>();
        // The code is tried against barcode (ean13 before v9) or default_code, and the field list
        // passes through FieldsProvider.filterFields. tracking is requested only from v9, so on
        // older servers it is null and the LOT step is skipped.
        Collections.addAll(domain, OEDomain.or(OEDomain.eq(v9 ? "barcode" : "ean13", barcode), OEDomain.eq("default_code", barcode)));
        String[] fields = v9 ? new String[]{"id", "name", "display_name", "barcode", "default_code", "uom_id", "tracking"}
                : new String[]{"id", "name", "display_name", "ean13", "default_code", "uom_id"};
        search("product.product", FieldsProvider.getInstance().filterFields("product.product", fields), domain, product -> {
            // A product scan replaces any scanned package, and the quantity restarts at 1 for it.
            mProduct = product;
            mPackage = null;
            mQtyInput.setText("1");
            String tracking = product.getStringValue("tracking");
            // Lot- and serial-tracked products ask for a lot next; other products go straight to
            // the destination.
            mStep = "lot".equals(tracking) || "serial".equals(tracking) ? Step.LOT : Step.DESTINATION;
            render();
        }, () -> wrong(getString(R.string.transfer_wrong_product, barcode)));
    }

    private void findPackage(String barcode) {
        List<Object> domain = new ArrayList<>();
        domain.add(OEDomain.eq("name", barcode));
        search("stock.quant.package", new String[]{"id", "name", "display_name", "location_id"}, domain, pack -> {
            ErpIdPair location = pack.getErpIdPair("location_id");
            // A package whose location differs from the chosen source is refused, and the message
            // names both. With no source yet, the package's location becomes the source.
            if (mSource != null && location != null && !ValueHelper.eq(location.getKey(), mSource.getId())) {
                wrong(getString(R.string.move_package_elsewhere, pack.getName(), location.getValue()));
                return;
            }
            if (mSource == null && location != null) {
                mSource = new ErpRecord(location);
            }
            mPackage = pack;
            mProduct = null;
            mStep = Step.DESTINATION;
            render();
        }, () -> wrong(getString(R.string.move_wrong_package, barcode)));
    }

    private void findLot(String barcode) {
        List<Object> domain = new ArrayList<>();
        domain.add(OEDomain.eq("name", barcode));
        // The lot must belong to the scanned product. mProduct is set whenever the step is LOT,
        // since only findProduct moves to that step.
        domain.add(OEDomain.eq("product_id", mProduct.getId()));
        search(StockProductionLot.getModel(), new String[]{"id", "name"}, domain, lot -> {
            mLot = lot;
            mStep = Step.DESTINATION;
            render();
        }, () -> wrong(getString(R.string.transfer_wrong_lot, barcode)));
    }

    private void search(String model, String[] fields, List<Object> domain, Consumer<ErpRecord> onFound, Runnable onMissing) {
        // Only the first returned record is used, and a missing or empty result runs onMissing. No
        // failure callback is given here, so a failed request leaves the step unchanged.
        ErpService.getInstance().getDataService().loadData(model, ErpRecord.fields(fields), null, domain,
                new ErpPageController(0, 1, ""), new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        if (response.getResult() == null || ValueHelper.isEmpty(response.getResult().getRecords())) {
                            onMissing.run();
                        } else {
                            onFound.accept(response.getResult().getRecords().get(0));
                        }
                    }
                });
    }

    private void addQuantity() {
        // When the text gives no number (null), counting starts from 0 and the field becomes 1;
        // otherwise "4" becomes 5.
        Float qty = ValueHelper.dataToFloat(mQtyInput.getText().toString());
        mQtyInput.setText(ValueHelper.floatToString((qty != null ? qty : 0) + 1));
    }

    private void wrong(String message) {
        DialogUtil.showWrongToast(this, message);
    }

    //endregion

    //region Moving

    private void move() {
        // Move needs a type, both locations, and either a product or a package.
        if (mBusy || mPickingType == null || mSource == null || mDestination == null
                || (mProduct == null && mPackage == null)) {
            wrong(getString(R.string.move_incomplete));
            return;
        }
        Float qty = ValueHelper.dataToFloat(mQtyInput.getText().toString());
        // The quantity must be a positive number for product moves; package moves ignore it.
        if (!isPackageMove() && (qty == null || qty <= 0)) {
            wrong(getString(R.string.please_input_correct_qty));
            return;
        }
        // From here mBusy stays true until failed or validate's callbacks clear it. The same
        // progress dialog is passed through each step of the chain.
        mBusy = true;
        ProgressDialog progress = DialogUtil.showProgress(R.string.progress_loading, this);
        ErpRecord picking = new ErpRecord();
        picking.put("picking_type_id", mPickingType.getId());
        picking.put("location_id", mSource.getId());
        picking.put("location_dest_id", mDestination.getId());
        // A product move embeds one stock move in the create call, as a create operation on the
        // one2many. A package move adds no moves here and gets a package level after creation
        // instead.
        if (!isPackageMove()) {
            ErpRecord move = new ErpRecord();
            move.put("name", mProduct.getDisplayName());
            move.put("product_id", mProduct.getId());
            ErpIdPair uom = mProduct.getErpIdPair("uom_id");
            if (uom != null) {
                move.put("product_uom", uom.getKey());
            }
            move.put("product_uom_qty", qty);
            move.put("location_id", mSource.getId());
            move.put("location_dest_id", mDestination.getId());
            List<Object> moves = new ArrayList<>();
            moves.add(new OE2ManyCreateOperation(move));
            // The one2many field is move_ids_without_package from v12 and move_lines before it.
            picking.put(ErpService.getInstance().isV12AndHigher() ? "move_ids_without_package" : "move_lines", moves);
        }
        // FailHandler runs failed when the create call fails. On success, a package move gets its
        // level, and a product move is confirmed and reserved before its lines are marked done.
        ErpService.getInstance().getDataService().createModel(picking, "stock.picking", null,
                new FailHandler<ErpNewRecordResponse>(() -> failed(progress)) {
                    @Override
                    public void onSuccess(ErpNewRecordResponse response) {
                        ErpId pickingId = response.getResult();
                        if (isPackageMove()) {
                            addPackageLevel(pickingId, progress);
                        } else {
                            confirmAndReserve(pickingId, progress, () -> setDoneLines(pickingId, qty, progress));
                        }
                    }
                });
    }

    /**
     * Ends a failed chain: it closes the progress dialog and accepts scans and Move again, while
     * the scanned values are kept.
     */
    private void failed(ProgressDialog progress) {
        DialogUtil.hideDialog(progress);
        mBusy = false;
    }

    /**
     * Creates a package level for the new transfer, then confirms and reserves the transfer, sets
     * is_done on the level and validates. A failure in any of these calls goes through failed.
     */
    private void addPackageLevel(ErpId pickingId, ProgressDialog progress) {
        ErpRecord level = new ErpRecord();
        level.put("picking_id", pickingId);
        level.put("package_id", mPackage.getId());
        level.put("location_dest_id", mDestination.getId());
        // The company is sent only when the operation type has one.
        if (mPickingType.getCompanyId() != null) {
            level.put("company_id", mPickingType.getCompanyId().getKey());
        }
        ErpService.getInstance().getDataService().createModel(level, "stock.package_level", null,
                new JsonResponseHandler<ErpNewRecordResponse>() {
                    @Override
                    public void onSuccess(ErpNewRecordResponse response) {
                        ErpId levelId = response.getResult();
                        confirmAndReserve(pickingId, progress, () -> {
                            ErpRecord done = new ErpRecord();
                            done.put("is_done", true);
                            ErpService.getInstance().getDataService().updateModel(done, levelId, "stock.package_level",
                                    new JsonResponseHandler<ErpBooleanResponse>() {
                                        @Override
                                        public void onSuccess(ErpBooleanResponse reply) {
                                            validate(pickingId, progress);
                                        }

                                        @Override
                                        public void onFail(ErpBaseResponse reply) {
                                            super.onFail(reply);
                                            failed(progress);
                                        }
                                    });
                        });
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        failed(progress);
                    }
                });
    }

    /**
     * Confirmation must come before reservation, and next runs only after both succeed, so
     * setDoneLines reads the lines as they are after reservation.
     */
    private void confirmAndReserve(ErpId pickingId, ProgressDialog progress, Runnable next) {
        callButton(pickingId, "action_confirm", progress,
                () -> callButton(pickingId, "action_assign", progress, next));
    }

    /**
     * Calls a button method of stock.picking on the single id and continues with next on success;
     * a failure ends the chain through failed.
     */
    private void callButton(ErpId pickingId, String method, ProgressDialog progress, Runnable next) {
        ErpService.getInstance().getDataService().callButton("stock.picking", Collections.singletonList(pickingId), method, null,
                new FailHandler<ErpGenericResponse<BaseAction>>(() -> failed(progress)) {
                    @Override
                    public void onSuccess(ErpGenericResponse<BaseAction> response) {
                        next.run();
                    }
                }, true);
    }

    /**
     * Marks the reserved lines of the new transfer done (the whole quantity with the scanned lot
     * on the first line, nothing on the others), then validates it.
     */
    private void setDoneLines(ErpId pickingId, float qty, ProgressDialog progress) {
        // All lines of the new transfer are loaded, without paging.
        List<Object> domain = new ArrayList<>();
        domain.add(OEDomain.eq("picking_id", pickingId));
        ErpService.getInstance().getDataService().loadData(PackOperation.getModel(), PackOperation.fields(PackOperation.getFields()),
                null, domain, ErpPageController.unlimitedUnsorted(), new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<PackOperation> lines = response.getResult() == null ? new ArrayList<>()
                                : ValueHelper.convertRecords(response.getResult().getRecords(), PackOperation.converter());
                        ErpRecord values = new ErpRecord();
                        // values carries the full quantity, the picked flag on v17 and the scanned
                        // lot; it is written to the first line only.
                        values.put(PackOperation.getFieldDoneQty(), qty);
                        if (ErpService.getInstance().isV17()) {
                            values.put("picked", true);
                        }
                        if (mLot != null) {
                            values.put("lot_id", mLot.getId());
                        }
                        if (lines.isEmpty()) {
                            // Nothing could be reserved: the line is added as done.
                            values.put("picking_id", pickingId);
                            // A new line needs the product, its unit and both locations besides
                            // the done values.
                            values.put("product_id", mProduct.getId());
                            ErpIdPair uom = mProduct.getErpIdPair("uom_id");
                            if (uom != null) {
                                values.put("product_uom_id", uom.getKey());
                            }
                            values.put("location_id", mSource.getId());
                            values.put("location_dest_id", mDestination.getId());
                            // Validation follows only after the line is created; a failure ends
                            // the chain.
                            ErpService.getInstance().getDataService().createModel(values, PackOperation.getModel(), null,
                                    new JsonResponseHandler<ErpNewRecordResponse>() {
                                        @Override
                                        public void onSuccess(ErpNewRecordResponse reply) {
                                            validate(pickingId, progress);
                                        }

                                        @Override
                                        public void onFail(ErpBaseResponse reply) {
                                            super.onFail(reply);
                                            failed(progress);
                                        }
                                    });
                            return;
                        }
                        // Reserved lines are written one after another, starting at index 0.
                        writeLines(lines, 0, values, pickingId, progress);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        failed(progress);
                    }
                });
    }

    /**
     * Writes one line per call and recurses from the success callback, so lines are updated in
     * order and validation starts only after the last write. Index 0 gets the full values and
     * every later line gets done 0. For 5 units reserved as lines of 3 and 2, the first line
     * becomes done 5 and the second done 0.
     */
    private void writeLines(List<PackOperation> lines, int index, ErpRecord firstValues, ErpId pickingId, ProgressDialog progress) {
        if (index >= lines.size()) {
            validate(pickingId, progress);
            return;
        }
        ErpRecord values;
        if (index == 0) {
            values = firstValues;
        } else {
            values = new ErpRecord();
            values.put(PackOperation.getFieldDoneQty(), 0);
        }
        ErpService.getInstance().getDataService().updateModel(values, lines.get(index).getId(), PackOperation.getModel(),
                new JsonResponseHandler<ErpBooleanResponse>() {
                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                        writeLines(lines, index + 1, firstValues, pickingId, progress);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        failed(progress);
                    }
                });
    }

    /**
     * WarehouseService needs a StockPicking, so one is built from a record that holds only the id.
     */
    private void validate(ErpId pickingId, ProgressDialog progress) {
        ErpRecord record = new ErpRecord();
        record.put("id", pickingId);
        StockPicking picking = new StockPicking(record);
        // On success, mBusy is cleared, a done toast is shown and the screen is reset. The other
        // callback only clears mBusy and leaves the scanned values for another try.
        WarehouseService.shared().validateTransferStatus(this, picking, progress, () -> {
            mBusy = false;
            Toast.makeText(this, R.string.move_done, Toast.LENGTH_SHORT).show();
            reset();
        }, () -> mBusy = false);
    }

    //endregion

    private void reset() {
        // Clears everything scanned; the operation type stays.
        mProduct = null;
        mPackage = null;
        mLot = null;
        mDestination = null;
        // Same rule as in setPickingType: a source taken from the type skips the SOURCE step.
        if (isSourceFromType() && mPickingType != null && mPickingType.getDefaultSource() != null) {
            mSource = new ErpRecord(mPickingType.getDefaultSource());
            mStep = Step.ITEM;
        } else {
            mSource = null;
            mStep = Step.SOURCE;
        }
        // Empties the quantity text; the next product scan sets it back to 1.
        mQtyInput.setText("");
        render();
    }

    /**
     * Redraws every line from the fields, with "-" for anything not scanned yet.
     */
    private void render() {
        mTypeText.setText(getString(R.string.move_operation_type_format,
                mPickingType != null ? mPickingType.getDisplayName() : "-"));
        mSourceText.setText(getString(R.string.transfer_source_format, mSource != null ? mSource.getDisplayName() : "-"));
        String item = mPackage != null ? getString(R.string.transfer_package_format, mPackage.getName())
                : mProduct != null ? mProduct.getDisplayName() : "-";
        mItemText.setText(item);
        // The lot line is shown while a lot is being asked for, or once one is set.
        mLotText.setVisibility(mLot != null || mStep == Step.LOT ? View.VISIBLE : View.GONE);
        mLotText.setText(getString(R.string.transfer_lot_format, mLot != null ? mLot.getName() : "-"));
        mDestinationText.setText(getString(R.string.transfer_destination_format,
                mDestination != null ? mDestination.getDisplayName() : "-"));
        int prompt;
        switch (mStep) {
            case SOURCE:
                prompt = R.string.transfer_step_source;
                break;
            case ITEM:
                prompt = isPackageMove() ? R.string.transfer_step_package : R.string.transfer_step_product;
                break;
            case LOT:
                prompt = R.string.transfer_step_lot;
                break;
            case DESTINATION:
                prompt = R.string.transfer_step_destination;
                break;
            default:
                prompt = R.string.move_step_ready;
                break;
        }
        mStepText.setText(prompt);
        // Move is enabled only in READY; move() still checks each value itself.
        mMoveButton.setEnabled(mStep == Step.READY);
    }
}
