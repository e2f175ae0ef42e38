/*
 * Runs a one-screen stock correction against the remote ERP data service: the user picks a
 * location, a product and optionally a lot (through a name search dialog or a scan), types a
 * quantity and applies it. Picks are stored in mLocation, mProduct and mLot, and refreshFields
 * mirrors them into the text views; choosing a product also fetches its unit of measure in the
 * background. Applying checks the input, then runs a chain of server calls in which each step
 * starts the next from its success callback. Steps built on StepHandler hide the progress bar and
 * stop the chain when a call fails. The scrap flag from the intent and the server version choose
 * which chain runs, and onDone resets the quantity and lot for the next count.
 */
package com.bririzo.merp.ui.warehouse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.ResponseHandlerDecorator;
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
import com.bririzo.merp.ui.util.ScannerActivity;
import com.bririzo.merp.ui.warehouse.model.StockProductionLot;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Instant inventory (home tile "instant_inventory"): sets the quantity of a product (and lot) in a
 * location to the counted one at once. With the scrap flag (tile "scrap") the same form scraps
 * the quantity from the location instead. Location, product and lot are picked by name or by
 * scanning their barcode (lots by name).
 * <p>
 * Server work: from version 15 the quant's counted quantity is set and applied
 * (action_apply_inventory); before, a one-line inventory adjustment is made, started and
 * validated. A scrap is a stock.scrap that is validated (action_validate).
 */
public class InstantInventoryActivity extends ScannerActivity {

    /**
     * Key of the boolean extra; newInstance writes it and onCreate reads it once.
     */
    private static final String EXTRA_IS_SCRAP = "InstantInventoryActivity.EXTRA_IS_SCRAP";

    /**
     * Model names passed to the search, load, create and button calls; the lot model name comes
     * from StockProductionLot instead.
     */
    private static final String MODEL_LOCATION = "stock.location";
    private static final String MODEL_PRODUCT = "product.product";
    private static final String MODEL_QUANT = "stock.quant";
    private static final String MODEL_INVENTORY = "stock.inventory";
    private static final String MODEL_SCRAP = "stock.scrap";

    /**
     * Set once in onCreate and never changed afterwards; it selects the title, hint and button
     * text, and which apply chain runs.
     */
    private boolean mIsScrap;
    /**
     * Current selections, null until picked; apply refuses to run without a location and a
     * product, and the lot stays optional.
     */
    private ErpIdPair mLocation;
    private ErpIdPair mProduct;
    /**
     * Filled by the reply requested in setProduct; until that reply arrives, or if it never does,
     * the inventory line and the scrap are sent without a unit.
     */
    private ErpIdPair mProductUom;
    private ErpIdPair mLot;

    private TextView mLocationView;
    private TextView mProductView;
    private TextView mLotView;
    private EditText mQuantityView;
    /**
     * Disabled by showProgress while a request runs, so a second apply chain can't start on top of
     * the first.
     */
    private Button mApplyButton;
    private ProgressBar mProgress;

    /**
     * @param isScrap true to scrap the quantity instead of setting it
     */
    public static Intent newInstance(Context context, boolean isScrap) {
        Intent intent = new Intent(context, InstantInventoryActivity.class);
        intent.putExtra(EXTRA_IS_SCRAP, isScrap);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as false, which opens the activity in inventory mode.
        mIsScrap = getIntent().getBooleanExtra(EXTRA_IS_SCRAP, false);
        setContentView(R.layout.activity_instant_inventory);
        setDisplayHomeEnabled(true);
        setTitle(mIsScrap ? R.string.scrap_management : R.string.label_instant_inventory_main_menu);

        // Views are looked up before showProgress and refreshFields below, because both write to
        // them.
        mLocationView = findViewById(R.id.ii_location);
        mProductView = findViewById(R.id.ii_product);
        mLotView = findViewById(R.id.ii_lot);
        mQuantityView = findViewById(R.id.ii_quantity);
        mApplyButton = findViewById(R.id.ii_apply);
        mProgress = findViewById(R.id.ii_progress);

        mQuantityView.setHint(mIsScrap ? R.string.ii_scrap_quantity : R.string.ii_counted_quantity);
        mApplyButton.setText(mIsScrap ? R.string.ii_scrap_action : R.string.ii_apply_action);

        mLocationView.setOnClickListener(v -> pickRecord(R.string.ii_location, MODEL_LOCATION,
                locationDomain(), this::setLocation));
        mProductView.setOnClickListener(v -> pickRecord(R.string.ii_product, MODEL_PRODUCT,
                productDomain(), this::setProduct));
        // The lot search filters by the chosen product's id, so without a product there is nothing
        // to filter on and a toast asks for one first.
        mLotView.setOnClickListener(v -> {
            if (mProduct == null) {
                Toast.makeText(this, R.string.ii_choose_product_first, Toast.LENGTH_SHORT).show();
                return;
            }
            pickRecord(R.string.ii_lot, StockProductionLot.getModel(), lotDomain(), this::setLot);
        });
        findViewById(R.id.ii_scan).setOnClickListener(v -> scanWithCamera());
        mApplyButton.setOnClickListener(v -> apply());

        // Starts idle: progress hidden, apply enabled, and each field showing its prompt text.
        showProgress(false);
        refreshFields();
    }

    /**
     * Fetches the data service from the shared ErpService instance on every call instead of
     * keeping it in a field.
     */
    private ErpDataService ds() {
        return ErpService.getInstance().getDataService();
    }

    /**
     * Every end of a chain (success, server error or transport failure) comes back here with
     * false, either directly or through onServerFailure.
     */
    private void showProgress(boolean busy) {
        mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
        mApplyButton.setEnabled(!busy);
    }

    //region Choosing location, product and lot

    private interface PairListener {
        void onPicked(ErpIdPair pair);
    }

    private List<Object> locationDomain() {
        List<Object> domain = new ArrayList<>();
        // Offers only locations whose usage is internal.
        domain.add(new Object[]{"usage", "=", "internal"});
        return domain;
    }

    private List<Object> productDomain() {
        List<Object> domain = new ArrayList<>();
        // Only storable products have stock.
        String field = ErpService.getInstance().isV18andHigher() ? "is_storable" : "type";
        domain.add(ErpService.getInstance().isV18andHigher()
                ? new Object[]{field, "=", true} : new Object[]{field, "=", "product"});
        return domain;
    }

    private List<Object> lotDomain() {
        List<Object> domain = new ArrayList<>();
        // The caller must have set mProduct, and both callers check it first. A new mutable list
        // is built each time, so onScan can append a name condition without affecting other
        // searches.
        domain.add(new Object[]{"product_id", "=", mProduct.getKey()});
        return domain;
    }

    /**
     * Asks a name, searches it on the model and takes the one match, or lets the user choose.
     */
    private void pickRecord(int title, String model, List<Object> domain, PairListener listener) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // The typed text is trimmed before the search, so stray spaces around a name don't change
        // the result.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.ii_search, (dialog, which) ->
                        searchByName(input.getText().toString().trim(), model, domain, listener))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void searchByName(String name, String model, List<Object> domain, PairListener listener) {
        // Progress stays visible until choose runs or the request fails.
        showProgress(true);
        ds().nameSearch(name, model, domain, null, new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>>() {
            @Override
            public void onSuccess(ErpGenericResponse<ArrayList<ErpIdPair>> response) {
                // A null result is treated as an empty list, so choose shows the nothing-found
                // toast.
                List<ErpIdPair> found = response.result != null ? response.result : new ArrayList<>();
                runOnUiThread(() -> {
                    showProgress(false);
                    choose(found, listener);
                });
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                // A server-reported error only hides the progress; a transport failure below also
                // shows the generic failure toast.
                super.onFail(response);
                runOnUiThread(() -> showProgress(false));
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                runOnUiThread(() -> onServerFailure());
            }
        }, true);
    }

    /**
     * For example, no match gives a toast, one match is taken without a dialog, and three matches
     * open a list of their three display names whose tapped index maps back into found.
     */
    private void choose(List<ErpIdPair> found, PairListener listener) {
        if (found.isEmpty()) {
            Toast.makeText(this, R.string.ii_nothing_found, Toast.LENGTH_SHORT).show();
        } else if (found.size() == 1) {
            listener.onPicked(found.get(0));
        } else {
            String[] names = new String[found.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = found.get(i).getValue();
            }
            new AlertDialog.Builder(this)
                    .setItems(names, (dialog, which) -> listener.onPicked(found.get(which)))
                    .show();
        }
    }

    private void setLocation(ErpIdPair location) {
        mLocation = location;
        refreshFields();
    }

    /**
     * A new product drops the lot and reads the product's unit of measure (a scrap needs it).
     */
    private void setProduct(ErpIdPair product) {
        // The old lot belongs to the previous product, and the old unit could be sent with the
        // wrong product, so both are cleared before the new unit is fetched.
        mProduct = product;
        mLot = null;
        mProductUom = null;
        refreshFields();
        // Loads only the id and uom_id fields of the one chosen product.
        ds().loadModelData(MODEL_PRODUCT, Collections.singletonList(product.getKey()), ErpRecord.fields("id", "uom_id"),
                new JsonResponseHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        List<ErpRecord> records = response.getResult();
                        if (records != null && !records.isEmpty()) {
                            ErpIdPair uom = records.get(0).getErpIdPair("uom_id");
                            runOnUiThread(() -> {
                                // If the user picked another product before this reply arrived,
                                // the late unit is dropped rather than attached to the wrong
                                // product.
                                if (ValueHelper.eq(mProduct, product)) {
                                    mProductUom = uom;
                                    refreshFields();
                                }
                            });
                        }
                    }
                });
    }

    private void setLot(ErpIdPair lot) {
        mLot = lot;
        refreshFields();
    }

    /**
     * Only the three selection views are refreshed; the quantity field is left untouched.
     */
    private void refreshFields() {
        mLocationView.setText(mLocation != null ? mLocation.getValue() : getString(R.string.ii_choose_location));
        mProductView.setText(mProduct != null ? mProduct.getValue() : getString(R.string.ii_choose_product));
        mLotView.setText(mLot != null ? mLot.getValue() : getString(R.string.ii_choose_lot));
    }

    //endregion

    //region Scanning

    /**
     * A scanned code is looked up as a product barcode, then a location barcode, then (with a
     * product chosen) a lot name.
     */
    @Override
    public void onScan(String code) {
        // Progress stays on across the whole lookup chain, and each branch that ends it hides the
        // progress itself.
        showProgress(true);
        // The same barcode domain serves both the product lookup and the location lookup, since
        // both match on a barcode field.
        List<Object> byBarcode = new ArrayList<>();
        byBarcode.add(new Object[]{"barcode", "=", code});
        findOne(MODEL_PRODUCT, byBarcode, product -> {
            if (product != null) {
                setProduct(product);
                showProgress(false);
                return;
            }
            findOne(MODEL_LOCATION, byBarcode, location -> {
                if (location != null) {
                    setLocation(location);
                    showProgress(false);
                    return;
                }
                // A lot lookup needs a product to filter on, so without one the scan ends here as
                // not found.
                if (mProduct == null) {
                    showProgress(false);
                    Toast.makeText(this, getString(R.string.ii_scan_not_found, code), Toast.LENGTH_SHORT).show();
                    return;
                }
                // For example, with product 7 chosen and code L1, the domain becomes product_id =
                // 7 and name = L1.
                List<Object> lotByName = lotDomain();
                lotByName.add(new Object[]{"name", "=", code});
                findOne(StockProductionLot.getModel(), lotByName, lot -> {
                    showProgress(false);
                    if (lot != null) {
                        setLot(lot);
                    } else {
                        Toast.makeText(this, getString(R.string.ii_scan_not_found, code), Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });
    }

    /**
     * Finds the first record of a model matching a domain; null when none (on the main thread).
     */
    private void findOne(String model, List<Object> domain, PairListener listener) {
        // Asks for only id and display_name and uses the first returned record.
        ds().loadData(model, ErpRecord.fields("id", "display_name"), null, domain,
                new ErpPageController(0, 1, null), new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<ErpRecord> records = response.getResult() != null ? response.getResult().getRecords() : null;
                        ErpIdPair found = null;
                        if (records != null && !records.isEmpty()) {
                            ErpRecord record = records.get(0);
                            found = new ErpIdPair(record.getId(), record.getDisplayName());
                        }
                        ErpIdPair result = found;
                        runOnUiThread(() -> listener.onPicked(result));
                    }

                    // On an error the listener is never called, so a scan chain stops here with
                    // the progress hidden.
                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        runOnUiThread(() -> showProgress(false));
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        runOnUiThread(() -> onServerFailure());
                    }
                });
    }

    //endregion

    //region Applying

    private void apply() {
        // The comma is replaced by a dot, so an input such as 2,5 reaches dataToFloat as 2.5; a
        // null from dataToFloat is rejected below.
        Float quantity = ValueHelper.dataToFloat(mQuantityView.getText().toString().trim().replace(',', '.'));
        if (mLocation == null) {
            Toast.makeText(this, R.string.ii_choose_location, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mProduct == null) {
            Toast.makeText(this, R.string.ii_choose_product, Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, -1 is rejected in both modes, 0 passes for inventory (a count down to zero)
        // but not for scrap, and 3 passes in both.
        if (quantity == null || quantity < 0 || (mIsScrap && quantity == 0)) {
            mQuantityView.setError(getString(R.string.ii_quantity_invalid));
            return;
        }
        showProgress(true);
        // Scrap mode wins regardless of the server version; only inventory mode branches on
        // version 15.
        if (mIsScrap) {
            scrap(quantity);
        } else if (ErpService.getInstance().isV15AndHigher()) {
            applyQuant(quantity);
        } else {
            applyInventory(quantity);
        }
    }

    /**
     * Version 15 and later: the quant's counted quantity is set (a quant is made when there is
     * none) and applied.
     */
    private void applyQuant(float quantity) {
        List<Object> domain = new ArrayList<>();
        domain.add(new Object[]{"product_id", "=", mProduct.getKey()});
        domain.add(new Object[]{"location_id", "=", mLocation.getKey()});
        // Without a lot the domain asks for lot_id = false, so it matches the quant that has no
        // lot rather than any lot.
        domain.add(new Object[]{"lot_id", "=", mLot != null ? mLot.getKey() : false});
        // Only the first matching quant is read and updated.
        ds().loadData(MODEL_QUANT, ErpRecord.fields("id"), null, domain, new ErpPageController(0, 1, null),
                new StepHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<ErpRecord> quants = response.getResult() != null ? response.getResult().getRecords() : null;
                        ErpRecord values = new ErpRecord();
                        // The counted value goes into inventory_quantity; the same values map
                        // serves both the update and the create.
                        values.put("inventory_quantity", quantity);
                        if (quants != null && !quants.isEmpty()) {
                            ErpId quantId = quants.get(0).getId();
                            ds().updateModel(values, quantId, MODEL_QUANT, new StepHandler<ErpBooleanResponse>() {
                                @Override
                                public void onSuccess(ErpBooleanResponse reply) {
                                    applyInventoryOnQuant(quantId);
                                }
                            });
                        } else {
                            // No quant exists yet, so the new one needs its product, location and
                            // lot, and it is created with inventory_mode set in the context.
                            values.put("product_id", mProduct.getKey());
                            values.put("location_id", mLocation.getKey());
                            if (mLot != null) {
                                values.put("lot_id", mLot.getKey());
                            }
                            HashMap<String, Object> context = new HashMap<>();
                            context.put("inventory_mode", true);
                            ds().createModel(values, MODEL_QUANT, context, new StepHandler<ErpNewRecordResponse>() {
                                @Override
                                public void onSuccess(ErpNewRecordResponse reply) {
                                    // Both branches end in applyInventoryOnQuant, which gets the
                                    // id of the updated or the new quant.
                                    applyInventoryOnQuant(reply.getResult());
                                }
                            });
                        }
                    }
                });
    }

    private void applyInventoryOnQuant(ErpId quantId) {
        List<Object> args = new ArrayList<>();
        // The only positional argument is a list holding the single quant id; no keyword arguments
        // are sent.
        args.add(Collections.singletonList(quantId));
        HashMap<String, Object> kwargs = new HashMap<>();
        ds().callKW(MODEL_QUANT, "action_apply_inventory", args, kwargs,
                new ResponseHandlerDecorator<>(new StepHandler<ErpBaseResponse>() {
                    @Override
                    public void onSuccess(ErpBaseResponse response) {
                        onDone(R.string.ii_inventory_done);
                    }
                }, ErpBaseResponse.class), true);
    }

    /**
     * Before version 15: an inventory adjustment of this product in this location with the one
     * counted line, started and validated.
     */
    private void applyInventory(float quantity) {
        ErpService service = ErpService.getInstance();
        ErpRecord line = new ErpRecord();
        line.put("product_id", mProduct.getKey());
        line.put("location_id", mLocation.getKey());
        line.put("product_qty", quantity);
        if (mLot != null) {
            line.put("prod_lot_id", mLot.getKey());
        }
        if (mProductUom != null) {
            // The unit is added only once setProduct's reply has filled mProductUom.
            line.put("product_uom_id", mProductUom.getKey());
        }
        ErpRecord values = new ErpRecord();
        // The adjustment is named from a string resource that includes the product name.
        values.put("name", getString(R.string.ii_inventory_name, mProduct.getValue()));
        if (service.isV13AndHigher()) {
            // Each value is a one-item x2many command list: the command triple with 6 replaces the
            // linked set with the single given id.
            values.put("location_ids", Collections.singletonList(Arrays.asList(6, 0, Collections.singletonList(mLocation.getKey()))));
            values.put("product_ids", Collections.singletonList(Arrays.asList(6, 0, Collections.singletonList(mProduct.getKey()))));
        } else {
            // Older servers take a single location_id and the filter value "partial" instead of
            // the id lists.
            values.put("location_id", mLocation.getKey());
            values.put("filter", "partial");
        }
        // The command triple with 0 creates the one counted line from its values.
        values.put("line_ids", Collections.singletonList(Arrays.asList(0, 0, line.toMap())));
        ds().createModel(values, MODEL_INVENTORY, null, new StepHandler<ErpNewRecordResponse>() {
            @Override
            public void onSuccess(ErpNewRecordResponse response) {
                ErpId inventoryId = response.getResult();
                // For example, on version 11 the calls are action_start then action_done, and on
                // version 10 prepare_inventory then action_done.
                String start = service.isV11AndHigher() ? "action_start" : "prepare_inventory";
                String validate = service.isV12AndHigher() ? "action_validate" : "action_done";
                // Validation is requested only from the start step's success, so a failed start
                // never reaches validate.
                callButton(MODEL_INVENTORY, inventoryId, start, () ->
                        callButton(MODEL_INVENTORY, inventoryId, validate, () -> onDone(R.string.ii_inventory_done)));
            }
        });
    }

    /**
     * A scrap of the quantity from the location, validated at once.
     */
    private void scrap(float quantity) {
        ErpRecord values = new ErpRecord();
        values.put("product_id", mProduct.getKey());
        values.put("location_id", mLocation.getKey());
        values.put("scrap_qty", quantity);
        // As with the inventory line, the unit is sent only if it has already been loaded.
        if (mProductUom != null) {
            values.put("product_uom_id", mProductUom.getKey());
        }
        if (mLot != null) {
            values.put("lot_id", mLot.getKey());
        }
        ds().createModel(values, MODEL_SCRAP, null, new StepHandler<ErpNewRecordResponse>() {
            @Override
            public void onSuccess(ErpNewRecordResponse response) {
                // Validates the scrap record whose id the create call returned.
                ds().callButton(MODEL_SCRAP, Collections.singletonList(response.getResult()), "action_validate", null,
                        new StepHandler<ErpGenericResponse<BaseAction>>() {
                            @Override
                            public void onSuccess(ErpGenericResponse<BaseAction> reply) {
                                if (reply.result != null) {
                                    // The server asks for a confirmation: the scrap is not validated.
                                    runOnUiThread(() -> {
                                        if (isFinishing()) return;
                                        showProgress(false);
                                        // Unlike onDone, the quantity and lot are kept, so the
                                        // user can correct the quantity and apply again.
                                        mQuantityView.setError(getString(R.string.ii_quantity_invalid));
                                    });
                                    return;
                                }
                                // A null result means the validation needed no further action, so
                                // the scrap is reported as done.
                                onDone(R.string.ii_scrap_done);
                            }
                        });
            }
        });
    }

    /**
     * Runs next only from a successful reply; failures go through StepHandler, which hides the
     * progress and ends the chain.
     */
    private void callButton(String model, ErpId id, String method, Runnable next) {
        ds().callButton(model, Collections.singletonList(id), method, null,
                new StepHandler<ErpGenericResponse<BaseAction>>() {
                    @Override
                    public void onSuccess(ErpGenericResponse<BaseAction> response) {
                        // next runs inside the reply callback; onDone posts its own work to the UI
                        // thread.
                        next.run();
                    }
                });
    }

    /**
     * Location and product are kept while the quantity and lot are cleared, so the next lot or
     * count for the same product and place can be entered straight away.
     */
    private void onDone(int message) {
        runOnUiThread(() -> {
            // Skips touching the views of an activity that is already closing when the last reply
            // arrives.
            if (isFinishing()) return;
            showProgress(false);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            mQuantityView.setText("");
            mLot = null;
            refreshFields();
        });
    }

    private void onServerFailure() {
        // Callers reach this through runOnUiThread, because it touches views and shows a toast.
        showProgress(false);
        Toast.makeText(this, R.string.ii_server_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * A step of a server sequence: errors end the sequence (the reply handler shows them).
     */
    private abstract class StepHandler<T> extends JsonResponseHandler<T> {
        @Override
        public void onFail(ErpBaseResponse response) {
            super.onFail(response);
            runOnUiThread(() -> showProgress(false));
        }

        @Override
        public void onFailure(Throwable error, String content) {
            super.onFailure(error, content);
            runOnUiThread(() -> onServerFailure());
        }
    }

    //endregion
}
