package com.bririzo.merp.ui.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ConnectionFailure;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.warehouse.InfoActivity;
import com.bririzo.merp.ui.warehouse.ListActivity;
import com.bririzo.merp.ui.warehouse.PickingWavesDetailActivity;
import com.bririzo.merp.ui.warehouse.StockPickingDetailsActivity;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.util.ListType;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Opens what a code scanned on the warehouse home names. The code is looked up on the server, in
 * this order, and the first match opens:
 * <ol>
 * <li>an open transfer ({@code stock.picking}) with that reference: its details screen;</li>
 * <li>an open batch or wave with that name: the batch/wave screen;</li>
 * <li>a product with that barcode or internal reference: its quick info;</li>
 * <li>when the manufacturing operation type is known, a manufacturing order with that reference:
 * the manufacturing list of that type.</li>
 * </ol>
 * Nothing found shows a message with the code.
 */
public final class HomeActivityCodeHandlerUtil {

    public static final HomeActivityCodeHandlerUtil INSTANCE = new HomeActivityCodeHandlerUtil();

    public static final String MODEL_PICKING = "stock.picking";
    public static final String MODEL_PRODUCT = "product.product";
    public static final String MODEL_PRODUCTION = "mrp.production";
    private static final String MODEL_PICKING_TYPE = "stock.picking.type";

    private static final String[] OPEN_PICKING_STATES = {"draft", "waiting", "confirmed", "partially_available", "assigned"};
    private static final String[] OPEN_BATCH_STATES = {"draft", "in_progress"};
    private static final String[] OPEN_PRODUCTION_STATES = {"draft", "confirmed", "planned", "progress", "to_close"};

    private HomeActivityCodeHandlerUtil() {
    }

    /**
     * Batch model of the connected server: {@code stock.picking.batch} from v11, the older
     * {@code stock.picking.wave} before.
     */
    public static String getBatchModel() {
        return ErpService.getInstance().isV11AndHigher() ? "stock.picking.batch" : "stock.picking.wave";
    }

    /**
     * Fields read for a record of the given model: enough to open it.
     */
    public static Set<String> getFields(String model) {
        Set<String> fields = new HashSet<>(Arrays.asList("id", "name", "display_name"));
        if (MODEL_PICKING.equals(model)) {
            fields.add("picking_type_id");
            fields.add("state");
        } else if (getBatchModel().equals(model)) {
            fields.add("state");
            // From v15 a wave is a batch flagged is_wave.
            if (ErpService.getInstance().isV15AndHigher()) {
                fields.add("is_wave");
            }
        } else if (MODEL_PRODUCTION.equals(model)) {
            fields.add("picking_type_id");
        }
        return fields;
    }

    /**
     * The domain term that keeps only records of the model still to be processed; null for
     * models without states.
     */
    public static Object[] getOpenStateDomain(String model) {
        if (MODEL_PICKING.equals(model)) {
            return OEDomain.in("state", OPEN_PICKING_STATES);
        } else if (getBatchModel().equals(model)) {
            return OEDomain.in("state", OPEN_BATCH_STATES);
        } else if (MODEL_PRODUCTION.equals(model)) {
            return OEDomain.in("state", OPEN_PRODUCTION_STATES);
        }
        return null;
    }

    /**
     * Looks the scanned code up and opens the record it names.
     *
     * @param types         picking types already loaded (may be empty: a missing type is read)
     * @param manufacturing the manufacturing picking type, or null when there is none
     */
    public void handleScannedCode(Activity activity, List<StockPickingType> types, String code, StockPickingType manufacturing) {
        if (activity == null || ValueHelper.isEmpty(code)) {
            return;
        }
        final String value = code.trim();
        final List<StockPickingType> knownTypes = types != null ? new ArrayList<>(types) : new ArrayList<>();

        List<Lookup> lookups = new ArrayList<>();
        lookups.add(new Lookup(MODEL_PICKING, exact("name", value)));
        lookups.add(new Lookup(getBatchModel(), exact("name", value)));
        List<Object> productTerms = new ArrayList<>();
        productTerms.add(OEDomain.eq("barcode", value));
        productTerms.add(OEDomain.eq("default_code", value));
        List<Object> productDomain = new ArrayList<>();
        Collections.addAll(productDomain, OEDomain.or(productTerms));
        lookups.add(new Lookup(MODEL_PRODUCT, productDomain));
        if (manufacturing != null) {
            lookups.add(new Lookup(MODEL_PRODUCTION, exact("name", value)));
        }

        final ProgressDialog dialog = DialogUtil.showProgress(R.string.home_scan_searching, activity);
        runLookup(activity, lookups, 0, value, knownTypes, manufacturing, dialog);
    }

    private static List<Object> exact(String field, String value) {
        List<Object> domain = new ArrayList<>();
        domain.add(OEDomain.eq(field, value));
        return domain;
    }

    private void runLookup(final Activity activity, final List<Lookup> lookups, final int index, final String code,
                           final List<StockPickingType> types, final StockPickingType manufacturing,
                           final ProgressDialog dialog) {
        if (activity.isFinishing()) {
            DialogUtil.hideDialog(dialog);
            return;
        }
        if (index >= lookups.size()) {
            DialogUtil.hideDialog(dialog);
            DialogUtil.showWrongToast(activity, activity.getString(R.string.home_scan_nothing_found, code));
            return;
        }

        final Lookup lookup = lookups.get(index);
        List<Object> domain = new ArrayList<>(lookup.domain);
        Object[] stateTerm = getOpenStateDomain(lookup.model);
        if (stateTerm != null) {
            domain.add(stateTerm);
        }

        ErpService.getInstance().getDataService().loadData(lookup.model, getFields(lookup.model), null, domain,
                new ErpPageController(0, 1, ""), new JsonResponseHandler<ErpDataResponse>(true) {
                    @Override
                    public void onSuccess(ErpDataResponse response) {
                        List<ErpRecord> records = response.getResult() != null ? response.getResult().getRecords() : null;
                        if (records == null || records.isEmpty()) {
                            runLookup(activity, lookups, index + 1, code, types, manufacturing, dialog);
                            return;
                        }
                        DialogUtil.hideDialog(dialog);
                        openRecord(activity, lookup.model, records.get(0), types, manufacturing);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        // A model the server does not have (module not installed) is skipped.
                        runLookup(activity, lookups, index + 1, code, types, manufacturing, dialog);
                    }

                    @Override
                    public void onFailure(Throwable t, String errorMessage) {
                        DialogUtil.hideDialog(dialog);
                        if (ConnectionFailure.isConnectionFailure(t)) {
                            Toast.makeText(activity, R.string.network_error_network, Toast.LENGTH_LONG).show();
                        } else {
                            DialogUtil.showWrongToast(activity, t != null && t.getMessage() != null
                                    ? t.getMessage() : activity.getString(R.string.home_scan_nothing_found, code));
                        }
                    }
                }, true);
    }

    /**
     * Opens the screen of a record found by a scan or the global search.
     *
     * @param model         the record's model (one of the models this class looks up)
     * @param types         picking types already loaded; a transfer's type missing there is read
     * @param manufacturing the manufacturing picking type, or null
     */
    public void openRecord(final Activity activity, String model, ErpRecord record, List<StockPickingType> types,
                           StockPickingType manufacturing) {
        if (activity == null || record == null || record.getId() == null) {
            return;
        }
        final ErpId id = record.getId();

        if (MODEL_PICKING.equals(model)) {
            ErpIdPair typePair = record.getErpIdPair("picking_type_id");
            if (typePair == null) {
                DialogUtil.showWrongToast(activity, activity.getString(R.string.home_scan_no_picking_type));
                return;
            }
            StockPickingType type = findType(types, typePair.getKey());
            if (type != null) {
                activity.startActivity(StockPickingDetailsActivity.newInstance(activity, type, id));
            } else {
                loadTypeAndOpenPicking(activity, typePair.getKey(), id);
            }
        } else if (getBatchModel().equals(model)) {
            ListType listType = record.getBooleanValue("is_wave") ? ListType.PICKING_WAVE : ListType.BATCH_PICKING;
            Intent intent = new Intent(activity, PickingWavesDetailActivity.class);
            intent.putExtra("EXTRA_PICKING_WAVE_ID_PARAM", id.longValue());
            intent.putExtra("PickingWavesDetailActivity.LIST_TYPE", listType);
            activity.startActivity(intent);
        } else if (MODEL_PRODUCT.equals(model)) {
            activity.startActivity(InfoActivity.newInstance(activity, id));
        } else if (MODEL_PRODUCTION.equals(model) && manufacturing != null) {
            activity.startActivity(ListActivity.newInstance(activity, ListType.MANUFACTURING,
                    new ArrayList<>(Collections.singletonList(manufacturing.getId())), manufacturing));
        }
    }

    private static StockPickingType findType(List<StockPickingType> types, ErpId typeId) {
        if (types == null || typeId == null) {
            return null;
        }
        for (StockPickingType type : types) {
            if (ValueHelper.eq(type.getId(), typeId)) {
                return type;
            }
        }
        return null;
    }

    private void loadTypeAndOpenPicking(final Activity activity, ErpId typeId, final ErpId pickingId) {
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.home_scan_searching, activity);
        ErpService.getInstance().getDataService().loadModelData(MODEL_PICKING_TYPE, Collections.singletonList(typeId), null,
                new JsonResponseHandler<FormDataResponse>(true) {
                    @Override
                    public void onSuccess(FormDataResponse response) {
                        DialogUtil.hideDialog(dialog);
                        List<StockPickingType> loaded = response.getResult() != null
                                ? ValueHelper.convertRecords(response.getResult(), StockPickingType.converter())
                                : null;
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (loaded == null || loaded.isEmpty()) {
                            DialogUtil.showWrongToast(activity, activity.getString(R.string.home_scan_no_picking_type));
                            return;
                        }
                        activity.startActivity(StockPickingDetailsActivity.newInstance(activity, loaded.get(0), pickingId));
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        DialogUtil.hideDialog(dialog);
                        DialogUtil.showWrongToast(activity, activity.getString(R.string.home_scan_no_picking_type));
                    }

                    @Override
                    public void onFailure(Throwable t, String errorMessage) {
                        DialogUtil.hideDialog(dialog);
                        Toast.makeText(activity, R.string.network_error_network, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * One server query of the lookup chain.
     */
    private static final class Lookup {
        final String model;
        final List<Object> domain;

        Lookup(String model, List<Object> domain) {
            this.model = model;
            this.domain = domain;
        }
    }
}
