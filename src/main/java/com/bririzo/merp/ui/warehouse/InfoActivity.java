/*
 * Quick info screen that looks up a scanned or typed code as a product, location, lot or package
 * and shows that record with the stock held in internal locations. A search tries the models one
 * after another until one returns a record. show() then sends the model and id to a loader, which
 * reads the record, then its quants, and fills the list with the adapter for that kind. Every row
 * tap goes back through show() with remember set, so the record shown before is pushed onto
 * mHistory. Back pops that stack before it leaves the screen. mShown holds the record now on
 * screen, and every load failure ends in the loading view's reload state.
 */
package com.bririzo.merp.ui.warehouse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.bririzo.merp.R;
import com.bririzo.merp.model.action.ActionUtil;
import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.ScannerActivity;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.warehouse.adapters.InfoLocationRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.adapters.InfoLotRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.adapters.InfoProductRecyclerAdapter;
import com.bririzo.merp.ui.warehouse.framents.ChangeBarcodeDialogFragment;
import com.bririzo.merp.ui.warehouse.model.ForecastedReportData;
import com.bririzo.merp.ui.warehouse.model.ProductVariant;
import com.bririzo.merp.ui.warehouse.model.QuickInfoListItem;
import com.bririzo.merp.ui.warehouse.model.QuickInfoSettingsData;
import com.bririzo.merp.ui.warehouse.model.StockLocation;
import com.bririzo.merp.ui.warehouse.model.StockProductionLot;
import com.bririzo.merp.ui.warehouse.model.StockQuantPackage;
import com.bririzo.merp.ui.warehouse.model.StockQuantity;
import com.bririzo.merp.ui.warehouse.remote.FailHandler;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;
import com.bririzo.merp.util.VolleyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Quick info: a product, location, lot/serial or package with the stock it holds. A scanned or
 * typed code is looked up in that order (barcode, reference or name); the rows open the linked
 * product, location, lot or package here, and back returns to the one shown before.
 * <p>
 * {@link #newInstance(Context, ErpId)} opens a product; {@link #newInstance(Context, ErpId, boolean)}
 * with a move id opens the product of that move, or its forecasted stock.
 */
public class InfoActivity extends ScannerActivity {
    /**
     * Intent keys. onCreate reads the product id first and uses the move id only when no product
     * id is present. The forecast flag is read only on the move path.
     */
    public static final String EXTRA_PRODUCT_ID = "InfoActivity.EXTRA_PRODUCT_ID";
    public static final String EXTRA_MOVE_ID = "InfoActivity.EXTRA_MOVE_ID";
    public static final String EXTRA_FORECAST = "InfoActivity.EXTRA_FORECAST";

    /**
     * Model names that show() dispatches on. Any other model string, including the lot model from
     * StockProductionLot.getModel(), is loaded as a lot.
     */
    private static final String MODEL_PRODUCT = "product.product";
    private static final String MODEL_LOCATION = "stock.location";
    private static final String MODEL_PACKAGE = "stock.quant.package";
    private static final String MODEL_QUANT = "stock.quant";
    private static final String MODEL_MOVE = "stock.move";
    private static final String MODEL_FORECAST = "report.stock.quantity";
    /**
     * Server actions for the replenish wizard; replenish() picks the first on version 12 and
     * higher and the second below that.
     */
    private static final String ACTION_REPLENISH = "stock.action_product_replenish";
    private static final String ACTION_PROCUREMENT = "stock.act_make_procurement";
    /**
     * The same tag is used to show the barcode dialog and to find it again in onScan, so a scan
     * can be routed to the open dialog.
     */
    private static final String TAG_CHANGE_BARCODE = "InfoActivity.TAG_CHANGE_BARCODE";
    /**
     * Only these fields are read for a location or a package. The records are then wrapped in
     * StockLocation and StockQuantPackage for the headers.
     */
    private static final String[] LOCATION_FIELDS = {"id", "name", "display_name", "complete_name", "barcode",
            "usage", "location_id", "company_id"};
    private static final String[] PACKAGE_FIELDS = {"id", "name", "display_name", "location_id", "company_id"};

    /**
     * What is shown: a model and a record id.
     */
    private static final class Shown {
        /**
         * show() compares the model with equals() and the id with ValueHelper.eq, so it does not
         * push a step for the record already on screen.
         */
        final String model;
        final ErpId id;

        Shown(String model, ErpId id) {
            this.model = model;
            this.id = id;
        }
    }

    private LoadingView mLoadingView;
    private EditText mSearchInput;
    private TextView mHint;
    private RecyclerView mList;

    /**
     * Back stack of earlier records: push and pop both work at the head. mShown is null until the
     * first show() and is replaced on every call.
     */
    private final Deque<Shown> mHistory = new ArrayDeque<>();
    private Shown mShown;

    /**
     * Quick info of a product.
     */
    public static Intent newInstance(Context context, ErpId productId) {
        Intent intent = new Intent(context, InfoActivity.class);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        return intent;
    }

    /**
     * Quick info of the product of a move; with forecast (the move's reservation info) the
     * forecasted stock of that product.
     */
    public static Intent newInstance(Context context, ErpId moveId, boolean forecast) {
        // Both extras are set; openMoveProduct reads the forecast flag with false as default.
        Intent intent = new Intent(context, InfoActivity.class);
        intent.putExtra(EXTRA_MOVE_ID, moveId);
        intent.putExtra(EXTRA_FORECAST, forecast);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setDisplayHomeEnabled(true);
        setActionBarTitle(getString(R.string.info_title));

        mLoadingView = findViewById(R.id.loading_view);
        mSearchInput = findViewById(R.id.info_search_input);
        mHint = findViewById(R.id.info_hint);
        mList = findViewById(R.id.info_list);
        mList.setLayoutManager(new LinearLayoutManager(this));

        // The button and the keyboard's search action both end in searchTyped(). Other editor
        // actions return false, so the system handles them.
        findViewById(R.id.info_search_button).setOnClickListener(v -> searchTyped());
        mSearchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchTyped();
                return true;
            }
            return false;
        });

        // With neither extra the list stays empty and the hint stays visible until a search finds
        // something.
        ErpId productId = (ErpId) getIntent().getSerializableExtra(EXTRA_PRODUCT_ID);
        ErpId moveId = (ErpId) getIntent().getSerializableExtra(EXTRA_MOVE_ID);
        if (productId != null) {
            show(MODEL_PRODUCT, productId, false);
        } else if (moveId != null) {
            openMoveProduct(moveId);
        }
    }

    /**
     * The data service is fetched from the singleton on every call and is not cached in a field.
     */
    private ErpDataService ds() {
        return ErpService.getInstance().getDataService();
    }

    /**
     * Built anew on each render, so preference changes apply the next time a record is shown. The
     * second flag is always false here.
     */
    private QuickInfoSettingsData settings() {
        return new QuickInfoSettingsData(
                ErpPreference.showShortLocationName(this),
                false,
                ErpPreference.isInternalTransfersMenuEnabled(this),
                ErpPreference.isAllowUpdateQtyOnHand(this),
                ErpPreference.isInstantInventoryMenuEnabled(this));
    }

    @Override
    public void onBackPressed() {
        // The previous record is shown with remember false, so it is not pushed again. Each back
        // press walks the stack down by one step, and only on an empty stack does the activity
        // handle back normally.
        if (!mHistory.isEmpty()) {
            Shown previous = mHistory.pop();
            mShown = null;
            show(previous.model, previous.id, false);
            return;
        }
        super.onBackPressed();
    }

    //region Search

    private void searchTyped() {
        // The text is trimmed and the keyboard is hidden even when the text is blank. Blank input
        // starts no search.
        String text = mSearchInput.getText().toString().trim();
        hideKeyboard(mSearchInput);
        if (!text.isEmpty()) {
            search(text);
        }
    }

    @Override
    public void onScan(String code) {
        // While the barcode dialog is open a scan is the new barcode.
        Fragment barcodeDialog = getSupportFragmentManager().findFragmentByTag(TAG_CHANGE_BARCODE);
        if (barcodeDialog instanceof ChangeBarcodeDialogFragment) {
            ((ChangeBarcodeDialogFragment) barcodeDialog).onScan(code);
            return;
        }
        // The scanned code goes into the search box so the user sees what was looked up.
        mSearchInput.setText(code);
        search(code);
    }

    /**
     * The lookups tried in turn until one finds a record.
     */
    private List<Object[]> lookups(String code) {
        // Order decides the result. A product is matched by barcode or internal reference, a
        // location by barcode or full name, then a lot and a package by name. The first model with
        // any match wins, so a code that matches both a product and a location opens the product.
        List<Object[]> lookups = new ArrayList<>();
        lookups.add(new Object[]{MODEL_PRODUCT, OEDomain.or(OEDomain.eq("barcode", code), OEDomain.eq("default_code", code))});
        lookups.add(new Object[]{MODEL_LOCATION, OEDomain.or(OEDomain.eq("barcode", code), OEDomain.eq("complete_name", code))});
        lookups.add(new Object[]{StockProductionLot.getModel(), OEDomain.create(OEDomain.eq("name", code))});
        lookups.add(new Object[]{MODEL_PACKAGE, OEDomain.create(OEDomain.eq("name", code))});
        return lookups;
    }

    private void search(final String code) {
        // Loading starts once for the whole chain. It stops when the chain runs out or fails, or
        // goes on into show() when a record is found.
        mLoadingView.startLoading();
        searchNext(code, lookups(code), 0);
    }

    private void searchNext(final String code, final List<Object[]> lookups, final int index) {
        // Reached only after every lookup returned nothing or failed on the server; the toast
        // names the code.
        if (index >= lookups.size()) {
            mLoadingView.stopLoading();
            DialogUtil.showWrongToast(this, getString(R.string.toast_format_no_items_found_for_barcode, code));
            return;
        }
        final String model = (String) lookups.get(index)[0];
        // Only the id is requested, because only the first match's id is used.
        ds().loadSearchData(model, ErpRecord.fields("id"), null, new ErpPageController(0, 1, ""),
                lookups.get(index)[1], new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<ErpRecord> records = response.getResult().getRecords();
                        if (ValueHelper.isEmpty(records)) {
                            searchNext(code, lookups, index + 1);
                        } else {
                            // The first record of the first matching model is shown with remember
                            // set, so the current record becomes a back step.
                            show(model, records.get(0).getId(), true);
                        }
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        // A model the server lacks (no lots, no packages) is skipped.
                        searchNext(code, lookups, index + 1);
                    }

                    // A transport failure, unlike a server error, ends the chain at once, and the
                    // later models are not tried.
                    @Override
                    public void onFailure(Throwable error, String message) {
                        super.onFailure(error, message);
                        mLoadingView.stopLoading(true);
                    }
                }, true);
    }

    /**
     * Reads only the move's product. The product name from the id pair becomes the title before
     * the product record itself is loaded.
     */
    private void openMoveProduct(ErpId moveId) {
        mLoadingView.startLoading();
        ds().loadModelData(MODEL_MOVE, Collections.singletonList(moveId), ErpRecord.fields("id", "product_id"),
                new LoadHandler<FormDataResponse>() {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        ErpIdPair product = ValueHelper.isEmpty(response.getResult()) ? null
                                : response.getResult().get(0).getErpIdPair("product_id");
                        // A move the server does not return, or one without a product, ends in the
                        // reload state.
                        if (product == null) {
                            mLoadingView.stopLoading(true);
                            return;
                        }
                        setActionBarTitle(product.getValue());
                        // Opened as the first screen, so nothing is remembered. The forecast flag
                        // sends the product id to the forecast report instead of the product view.
                        show(getIntent().getBooleanExtra(EXTRA_FORECAST, false) ? MODEL_FORECAST : MODEL_PRODUCT,
                                product.getKey(), false);
                    }
                }, true);
    }

    //endregion

    /**
     * Shows a record; with remember the one shown now is kept for back.
     */
    private void show(String model, ErpId id, boolean remember) {
        // A null id leaves the screen and the history unchanged.
        if (id == null) {
            return;
        }
        // A step is pushed only when remember is set, something is on screen and the target is a
        // different record. For example, on location 5, tapping a row that links to location 5
        // reloads it without adding a back step.
        if (remember && mShown != null && !(mShown.model.equals(model) && ValueHelper.eq(mShown.id, id))) {
            mHistory.push(mShown);
        }
        mShown = new Shown(model, id);
        // The hint is hidden for good once any record is requested, even if that load fails.
        mHint.setVisibility(View.GONE);
        mLoadingView.startLoading();
        if (MODEL_PRODUCT.equals(model)) {
            loadProduct(id);
        } else if (MODEL_LOCATION.equals(model)) {
            loadLocation(id);
        } else if (MODEL_PACKAGE.equals(model)) {
            loadPackage(id);
        } else if (MODEL_FORECAST.equals(model)) {
            loadForecast(id);
        } else {
            loadLot(id);
        }
    }

    /**
     * Every loader here uses this handler, so a failure stops loading in the reload state. Search
     * and replenish use their own handling.
     */
    private abstract class LoadHandler<T> extends FailHandler<T> {
        LoadHandler() {
            super(() -> mLoadingView.stopLoading(true));
        }
    }

    /**
     * Reads the quants matching the domain (internal locations only) and hands them on.
     */
    private void loadQuants(List<Object> domain, final QuantsListener listener) {
        // The internal-usage filter is appended to the caller's list. Quants come back sorted by
        // location, then product.
        domain.add(OEDomain.eq("location_id.usage", "internal"));
        Set<String> fields = ErpRecord.fields(StockQuantity.getFields());
        ds().loadSearchData(MODEL_QUANT, fields, null, new ErpPageController(0, 0, "location_id, product_id"),
                domain, new LoadHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        // Loading is stopped here, before the listener builds the list, because
                        // this is the last request of a product, location, package or lot load.
                        mLoadingView.stopLoading();
                        listener.onQuants(ValueHelper.convertRecords(response.getResult().getRecords(), StockQuantity.converter()));
                    }
                }, true);
    }

    private interface QuantsListener {
        void onQuants(List<StockQuantity> quants);
    }

    /**
     * Reads one record and hands it on; one the server doesn't have leaves the reload button.
     */
    private void loadRecord(String model, ErpId id, Set<String> fields, final RecordListener listener) {
        ds().loadModelData(model, Collections.singletonList(id), fields, new LoadHandler<FormDataResponse>() {
            @Override
            public void onSuccess(FormDataResponse response) {
                // An empty result means the record was not found. The listener is not called and
                // the view is left in the reload state.
                if (ValueHelper.isEmpty(response.getResult())) {
                    mLoadingView.stopLoading(true);
                    return;
                }
                listener.onRecord(response.getResult().get(0));
            }
        }, true);
    }

    private interface RecordListener {
        void onRecord(ErpRecord record);
    }

    //region Product

    private void loadProduct(final ErpId productId) {
        // Two requests in a row: first the product record, then its quants. The title is set
        // between them, and loading stays on until the quants arrive.
        loadRecord(MODEL_PRODUCT, productId, ProductVariant.fields(ProductVariant.getFields()), record -> {
            final ProductVariant product = new ProductVariant(record);
            setActionBarTitle(product.getDisplayName());
            List<Object> domain = new ArrayList<>();
            domain.add(OEDomain.eq("product_id", productId));
            loadQuants(domain, quants -> showProduct(product, quants));
        });
    }

    private void showProduct(ProductVariant product, List<StockQuantity> quants) {
        QuickInfoSettingsData settings = settings();
        // The header comes first, then one row per quant in the server's location/product order. A
        // new adapter replaces whatever list was shown before.
        List<QuickInfoListItem.InfoProductItem> items = new ArrayList<>();
        items.add(new QuickInfoListItem.InfoProductItem.ProductHeader(product, settings));
        for (StockQuantity quant : quants) {
            items.add(new QuickInfoListItem.InfoProductItem.QuantityItem(quant, settings));
        }
        InfoProductRecyclerAdapter adapter = new InfoProductRecyclerAdapter(new InfoProductRecyclerAdapter.ClickListener() {
            @Override
            public void onClickAction(String action, ErpId erpId) {
                // The barcode is written on the product's template, which the row does not pass.
                if (InfoProductRecyclerAdapter.SET_BARCODE.equals(action) && product.getProductTemplate() != null) {
                    ChangeBarcodeDialogFragment dialog = ChangeBarcodeDialogFragment.newInstance(product.getProductTemplate().getKey());
                    // After a barcode is saved, the same product is reloaded without adding a back
                    // step.
                    dialog.setCallback(() -> show(MODEL_PRODUCT, product.getId(), false));
                    dialog.show(getSupportFragmentManager(), TAG_CHANGE_BARCODE);
                    return;
                }
                if (InfoProductRecyclerAdapter.OPEN_IMAGE.equals(action)) {
                    openImage(product);
                    return;
                }
                // Every other action goes through the switch on the action id, together with the
                // id the row passed.
                onProductAction(action, erpId);
            }

            @Override
            public void onItem(StockQuantity quant) {
                // A quant without a location does nothing when tapped.
                if (quant.getLocation() != null) {
                    show(MODEL_LOCATION, quant.getLocation().getKey(), true);
                }
            }

            @Override
            public void onItemProduct() {
                // Opens the full product form outside this screen; it does not add a back step
                // here.
                WarehouseRecordAdapter.openRecordForm(InfoActivity.this, MODEL_PRODUCT, product.getId());
            }

            @Override
            public void onTransferProduct(ErpRecord location, ErpIdPair productPair, ErpIdPair lot, ErpIdPair mPackage, ErpIdPair owner) {
                // The location, product, lot, package and owner are not passed on. The internal
                // transfer screen opens empty.
                openTransfer();
            }
        });
        mList.setAdapter(adapter);
        adapter.submitList(items);
    }

    private void onProductAction(String action, ErpId id) {
        switch (action) {
            case InfoProductRecyclerAdapter.OPEN_LOT:
                // Each record opened from a row is remembered, so back returns to this product.
                show(StockProductionLot.getModel(), id, true);
                break;
            case InfoProductRecyclerAdapter.OPEN_LOCATION:
                show(MODEL_LOCATION, id, true);
                break;
            case InfoProductRecyclerAdapter.OPEN_PACKAGE:
                show(MODEL_PACKAGE, id, true);
                break;
            case InfoProductRecyclerAdapter.UPDATE_QUANTITY_ACTION:
                startActivity(InstantInventoryActivity.newInstance(this, false));
                break;
            case InfoProductRecyclerAdapter.OPEN_FORECASTED:
                // The forecast report is opened with the id the row passed, and the product stays
                // reachable by back.
                show(MODEL_FORECAST, id, true);
                break;
            case InfoProductRecyclerAdapter.REPLENISH:
                replenish(id);
                break;
            default:
                // Unknown action ids only show a toast and leave the screen as it is.
                Toast.makeText(this, R.string.info_action_not_available, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Shows the product's image large, in the dialog the picking photos open in.
     */
    private void openImage(ProductVariant product) {
        String field = product.getImageMedium();
        // A product without a stored image field only gets a toast, and no dialog opens.
        if (field == null) {
            Toast.makeText(this, R.string.no_attached_images_found, Toast.LENGTH_SHORT).show();
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.image_dialog, null);
        ImageView image = view.findViewById(R.id.product_image);
        // The URL is built from the model, the image field and the product id. Volley's loader
        // fills the view with no placeholder or error image and bounds the decoded image to 800 by
        // 1000 pixels.
        VolleyHelper.getImageLoader().get(ds().createBinaryImageUrl(MODEL_PRODUCT, field, product.getId()),
                ImageLoader.getImageListener(image, 0, 0), 800, 1000);
        new AlertDialog.Builder(this, R.style.alertDialogTheme).setView(view).setPositiveButton(R.string.close, null).show();
    }

    /**
     * Runs the server's replenish wizard for the product (the procurement request before 12): its
     * form opens as a button of the product's form opens it, with the product filled in.
     */
    private void replenish(final ErpId productId) {
        // Servers at version 12 and higher get the replenish wizard; older ones get the
        // procurement wizard.
        String wizard = ErpService.getInstance().isV12AndHigher() ? ACTION_REPLENISH : ACTION_PROCUREMENT;
        mLoadingView.startLoading();
        LoadHelper.runBtnAction(ErpId.erpIdWithData(wizard), null, null,
                new FailHandler<ErpGenericResponse<BaseAction>>(mLoadingView::stopLoading) {
                    @Override
                    public void onSuccess(ErpGenericResponse<BaseAction> response) {
                        mLoadingView.stopLoading();
                        // A result that is not a window action cannot be opened, so the user is
                        // told it is not available.
                        if (!(response.result instanceof ErpAction)) {
                            Toast.makeText(InfoActivity.this, R.string.info_action_not_available, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ((ErpAction) response.result).getContext().put("default_product_id", productId.longValue());
                        ActionUtil.executeAction(InfoActivity.this, response.result, null,
                                new ActiveActionContext(productId, MODEL_PRODUCT, null));
                    }
                }, false);
    }

    private void openTransfer() {
        // Every transfer button on this screen lands here and starts the transfer screen with
        // nothing filled in.
        startActivity(new Intent(this, InternalTransferActivity.class));
    }

    //endregion

    //region Location and package

    private InfoLocationRecyclerAdapter.ClickListener locationListener() {
        // One listener serves both location and package screens, since both use the location
        // adapter.
        return new InfoLocationRecyclerAdapter.ClickListener() {
            @Override
            public void onItemClick(StockQuantity quant) {
                // A quant without a product does nothing when tapped; otherwise the product opens
                // and this screen becomes a back step.
                if (quant.getProduct() != null) {
                    show(MODEL_PRODUCT, quant.getProduct().getKey(), true);
                }
            }

            @Override
            public void onClickAction(String action, StockQuantity stockQuantity) {
                if (InfoLocationRecyclerAdapter.UPDATE_QUANTITY_ACTION.equals(action)) {
                    startActivity(InstantInventoryActivity.newInstance(InfoActivity.this, false));
                }
            }

            @Override
            public void onLocationClick(ErpId location) {
                show(MODEL_LOCATION, location, true);
            }

            @Override
            public void onPackageClick(ErpId pack) {
                show(MODEL_PACKAGE, pack, true);
            }

            @Override
            public void onLotClick(ErpId lot) {
                show(StockProductionLot.getModel(), lot, true);
            }

            @Override
            public void onProductItem(ErpId erpId) {
                show(MODEL_PRODUCT, erpId, true);
            }

            @Override
            public void onReplenishAction(ErpRecord location) {
                // Replenishing from a location is not offered here; only a toast is shown.
                Toast.makeText(InfoActivity.this, R.string.info_action_not_available, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTransferProductFromLocation(ErpRecord location, ErpIdPair product, ErpIdPair lot,
                                                      ErpIdPair mPackage, ErpIdPair owner) {
                openTransfer();
            }
        };
    }

    private void loadLocation(final ErpId locationId) {
        loadRecord(MODEL_LOCATION, locationId, ErpRecord.fields(LOCATION_FIELDS), record -> {
            final StockLocation location = new StockLocation(record);
            setActionBarTitle(location.getDisplayName());
            List<Object> domain = new ArrayList<>();
            // child_of also counts quants in sub-locations. Tapping a zone therefore lists the
            // stock of every shelf below it, each row with its own location.
            domain.add(new Object[]{"location_id", "child_of", locationId.longValue()});
            // The header is built only after the quants arrive, together with the current
            // settings.
            loadQuants(domain, quants -> showLocationItems(
                    new QuickInfoListItem.InfoLocationItem.Header.LocationHeader(location, settings()), quants));
        });
    }

    private void loadPackage(final ErpId packageId) {
        loadRecord(MODEL_PACKAGE, packageId, ErpRecord.fields(PACKAGE_FIELDS), record -> {
            final StockQuantPackage pack = new StockQuantPackage(record);
            setActionBarTitle(pack.getDisplayName());
            List<Object> domain = new ArrayList<>();
            // Quants are filtered by package, so the list is the package's content in internal
            // locations.
            domain.add(OEDomain.eq("package_id", packageId));
            loadQuants(domain, quants -> showLocationItems(new QuickInfoListItem.InfoLocationItem.Header.PackageHeader(pack), quants));
        });
    }

    private void showLocationItems(QuickInfoListItem.InfoLocationItem header, List<StockQuantity> quants) {
        QuickInfoSettingsData settings = settings();
        // Same layout as the product list: header, then one row per quant.
        List<QuickInfoListItem.InfoLocationItem> items = new ArrayList<>();
        items.add(header);
        for (StockQuantity quant : quants) {
            items.add(new QuickInfoListItem.InfoLocationItem.QuantityItem(quant, settings));
        }
        InfoLocationRecyclerAdapter adapter = new InfoLocationRecyclerAdapter(locationListener());
        mList.setAdapter(adapter);
        adapter.submitList(items);
    }

    //endregion

    //region Forecast

    /**
     * Lists the forecasted stock of a product: the server's forecast report, by day, of the stock
     * expected and the receipts and deliveries that make it.
     */
    private void loadForecast(final ErpId productId) {
        // The forecast reads the report rows directly, without a record load first. Rows come
        // sorted by date, then state.
        List<Object> domain = new ArrayList<>();
        domain.add(OEDomain.eq("product_id", productId));
        ds().loadSearchData(MODEL_FORECAST, ErpRecord.fields("id", "date", "state", "product_qty", "product_id"), null,
                new ErpPageController(0, 0, "date, state"), domain, new LoadHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        // Each record is copied into a ForecastedReportData with putAll, and the
                        // new adapter replaces the list.
                        mLoadingView.stopLoading();
                        WarehouseRecordAdapter adapter = new WarehouseRecordAdapter(forecastRows());
                        adapter.setData(ValueHelper.convertRecords(response.getResult().getRecords(), record -> {
                            ForecastedReportData row = new ForecastedReportData();
                            row.putAll(record);
                            return row;
                        }));
                        mList.setAdapter(adapter);
                    }
                }, true);
    }

    private WarehouseRecordAdapter.RowBinder forecastRows() {
        return new WarehouseRecordAdapter.RowBinder() {
            @Override
            public String getTitle(ErpRecord record) {
                // The title is the row's date after ValueHelper's date translation, turned into a
                // string.
                return String.valueOf(ValueHelper.applyDateTimeTranslation(InfoActivity.this, record.get("date"), ErpFieldType.DATE));
            }

            @Override
            public String getSubtitle(ErpRecord record) {
                // The subtitle is the expected quantity as text, and the row's state string is
                // shown next to it.
                return ValueHelper.dataToString(record.get("product_qty"));
            }

            @Override
            public String getState(ErpRecord record) {
                return record.getStringValue("state");
            }

            @Override
            public void onClick(ErpRecord record) {
            }
        };
    }

    //endregion

    //region Lot

    private void loadLot(final ErpId lotId) {
        // Same two-step load as a product: the lot record, then quants filtered by lot_id. The
        // lot's name becomes the title.
        loadRecord(StockProductionLot.getModel(), lotId, ErpRecord.fields(StockProductionLot.getFields()), record -> {
            final StockProductionLot lot = new StockProductionLot(record);
            setActionBarTitle(lot.getName());
            List<Object> domain = new ArrayList<>();
            domain.add(OEDomain.eq("lot_id", lotId));
            loadQuants(domain, quants -> showLot(lot, quants));
        });
    }

    private void showLot(StockProductionLot lot, List<StockQuantity> quants) {
        QuickInfoSettingsData settings = settings();
        List<QuickInfoListItem.InfoLotItem> items = new ArrayList<>();
        // The lot header takes no settings; only the quantity rows do.
        items.add(new QuickInfoListItem.InfoLotItem.LotHeader(lot));
        for (StockQuantity quant : quants) {
            items.add(new QuickInfoListItem.InfoLotItem.QuantityItem(quant, settings));
        }
        InfoLotRecyclerAdapter adapter = new InfoLotRecyclerAdapter(new InfoLotRecyclerAdapter.ClickListener() {
            @Override
            public void onPackageClicked(ErpId pack) {
                show(MODEL_PACKAGE, pack, true);
            }

            @Override
            public void onTransferProduct(ErpRecord location, ErpIdPair product, ErpIdPair lotPair,
                                          ErpIdPair mPackage, ErpIdPair owner) {
                openTransfer();
            }

            @Override
            public void onItemProduct(ErpId productId) {
                show(MODEL_PRODUCT, productId, true);
            }

            @Override
            public void onLotDetails(StockProductionLot lotRecord) {
                // Opens the lot's full form outside this screen; every other lot row action stays
                // here and adds a back step.
                WarehouseRecordAdapter.openRecordForm(InfoActivity.this, StockProductionLot.getModel(), lotRecord.getId());
            }

            @Override
            public void onLocationItem(ErpId location) {
                show(MODEL_LOCATION, location, true);
            }
        });
        mList.setAdapter(adapter);
        adapter.submitList(items);
    }

    //endregion
}
