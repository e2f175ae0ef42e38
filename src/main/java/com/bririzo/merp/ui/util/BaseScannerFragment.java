package com.bririzo.merp.ui.util;

import android.os.AsyncTask;
import android.widget.Toast;

import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.scan.ApplicationIdentifier;
import com.bririzo.merp.ui.scan.ElementStrings;
import com.bririzo.merp.ui.scan.util.ItemSearchTask;
import com.bririzo.merp.ui.warehouse.model.StockPicking;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the fragments that work by scanning. A scanned code is looked up with the search
 * profiles set by {@link #setSearchProfile(ItemSearchTask.SearchProfile...)} (the first profile
 * that finds records wins) and handed to {@link #processScanResult(String, int, ErpRecord, Float)}
 * with the profile's code. GS1 codes are read element by element and handed to
 * {@link #processGS1BarcodeResult(String, GS1BarcodeWrapper)}. Command codes
 * ({@code O-BTN.validate}, {@code O-CMD.cancel}, {@code O-BTN.pack}) run the validate, cancel and
 * put-in-pack actions.
 */
public class BaseScannerFragment extends BaseFragment {

    public static final int PROFILE_PRODUCT = 10;
    public static final int PROFILE_SOURCE_LOCATION = 11;
    public static final int PROFILE_DESTINATION_PACKAGE = 16;
    public static final int PROFILE_PACKAGING_TYPE = 18;
    public static final int PROFILE_PACKAGING_TYPE_ODOO_15 = 181;
    public static final int PROFILE_STOCK_PICKING = 20;

    public static final String COMMAND_VALIDATE = "O-BTN.validate";
    public static final String COMMAND_CANCEL = "O-CMD.cancel";
    public static final String COMMAND_PUT_IN_PACK = "O-BTN.pack";

    protected ItemSearchTask.SearchProfile mProductProfile;
    protected ItemSearchTask.SearchProfile mSourceProfile;
    protected ItemSearchTask.SearchProfile mDestinationPackageProfile;
    protected ItemSearchTask.SearchProfile mPackagingTypeProfile;
    protected ItemSearchTask.SearchProfile mPackagingTypeOdoo15Profile;
    protected ItemSearchTask.SearchProfile mStockPickingProfile;
    protected ItemSearchTask.SearchProfile mStockPickingProfileByName;

    private ItemSearchTask.SearchProfile[] mSearchProfiles;
    private ItemSearchTask mScanTask;

    public BaseScannerFragment() {
        boolean v9 = ErpService.getInstance().isV9AndHigher();
        mProductProfile = new ItemSearchTask.SearchProfile(PROFILE_PRODUCT, "product.product",
                new String[]{"id", "name", "display_name", "default_code"},
                new ItemSearchTask.ScannerSettings(v9 ? new String[]{"barcode", "default_code"} : new String[]{"ean13", "default_code"}, null));
        mSourceProfile = new ItemSearchTask.SearchProfile(PROFILE_SOURCE_LOCATION, "stock.location",
                new String[]{"id", "name", "display_name"},
                new ItemSearchTask.ScannerSettings(v9 ? new String[]{"barcode"} : new String[]{"name"}, null));
        mDestinationPackageProfile = new ItemSearchTask.SearchProfile(PROFILE_DESTINATION_PACKAGE, "stock.quant.package",
                new String[]{"id", "name", "display_name"},
                new ItemSearchTask.ScannerSettings(new String[]{"name"}, null));
        mPackagingTypeProfile = new ItemSearchTask.SearchProfile(PROFILE_PACKAGING_TYPE, "product.packaging",
                null, new ItemSearchTask.ScannerSettings("barcode"));
        mPackagingTypeOdoo15Profile = new ItemSearchTask.SearchProfile(PROFILE_PACKAGING_TYPE_ODOO_15, "stock.package.type",
                null, new ItemSearchTask.ScannerSettings("barcode"));
        // A scanned transfer is opened from the record found, so it is read with all its fields.
        mStockPickingProfile = new ItemSearchTask.SearchProfile(PROFILE_STOCK_PICKING, "stock.picking",
                StockPicking.getFields(), new ItemSearchTask.ScannerSettings(new String[]{"origin"}, null));
        mStockPickingProfileByName = new ItemSearchTask.SearchProfile(PROFILE_STOCK_PICKING, "stock.picking",
                StockPicking.getFields(), new ItemSearchTask.ScannerSettings(new String[]{"name"}, null));
    }

    /**
     * Sets the kinds of record the next scans are searched as, in order of precedence.
     */
    public void setSearchProfile(ItemSearchTask.SearchProfile... profiles) {
        mSearchProfiles = profiles;
    }

    /**
     * Scans a code with the camera; the code comes back through {@link #onScan(String)}.
     */
    public void scanWithCamera() {
        if (getActivity() instanceof ScannerActivity) {
            ((ScannerActivity) getActivity()).scanWithCamera();
        }
    }

    /**
     * @return true when GS1 reading is switched on in the settings and the code is a complete GS1
     * element string
     */
    public boolean isGS1Barcode(String barcode) {
        return getContext() != null && ErpPreference.isGS1Enable(getContext())
                && ElementStrings.parse(barcode).isValid();
    }

    @Override
    public void onScan(String barcode) {
        handleScannedCode(barcode);
    }

    /**
     * Runs a command code, or searches the code as GS1 element string or with the search profiles.
     */
    public void handleScannedCode(String barcode) {
        if (ValueHelper.isEmpty(barcode) || !isAdded()) {
            return;
        }
        if (COMMAND_VALIDATE.equalsIgnoreCase(barcode)) {
            handleValidateAction();
            return;
        }
        if (COMMAND_CANCEL.equalsIgnoreCase(barcode)) {
            handleCancelAction();
            return;
        }
        if (COMMAND_PUT_IN_PACK.equalsIgnoreCase(barcode)) {
            handlePutInPackAction();
            return;
        }
        if (!LoadHelper.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), R.string.toast_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isGS1Barcode(barcode)) {
            searchGS1(barcode);
        } else {
            searchWithProfiles(barcode);
        }
    }

    private void searchWithProfiles(final String barcode) {
        if (ValueHelper.isEmpty(mSearchProfiles)) {
            showWrongScan(getString(R.string.toast_format_no_items_found_for_barcode, barcode));
            return;
        }
        if (mScanTask != null) {
            mScanTask.cancel(true);
        }
        mScanTask = new ItemSearchTask(getContext(), barcode, mSearchProfiles) {
            @Override
            protected void onPostExecute(SearchResult result) {
                if (!isAdded()) {
                    return;
                }
                if (result == null || ValueHelper.isEmpty(result.records)) {
                    processScanResult(barcode, 0, null, null);
                } else if (result.records.size() > 1) {
                    chooseRecord(barcode, result);
                } else {
                    processScanResult(barcode, result.code, result.records.get(0), null);
                }
            }
        };
        mScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void chooseRecord(final String barcode, final ItemSearchTask.SearchResult result) {
        List<String> names = new ArrayList<>();
        for (ErpRecord record : result.records) {
            String name = record.getDisplayName();
            names.add(ValueHelper.isEmpty(name) ? record.getName() : name);
        }
        DialogUtil.showChooseOneDialog(getContext(), getString(R.string.format_found_records_for_barcode, barcode), names,
                position -> processScanResult(barcode, result.code, result.records.get(position), null),
                () -> { });
    }

    private void searchGS1(final String barcode) {
        final ElementStrings.ParseResult parsed = ElementStrings.parse(barcode);
        new AsyncTask<Void, Void, GS1BarcodeWrapper>() {
            @Override
            protected GS1BarcodeWrapper doInBackground(Void... voids) {
                GS1BarcodeWrapper wrapper = new GS1BarcodeWrapper();
                String gtin = parsed.contains(ApplicationIdentifier.GTIN) ? parsed.getString(ApplicationIdentifier.GTIN)
                        : parsed.getString(ApplicationIdentifier.CONTENT);
                if (gtin != null) {
                    ErpRecord product = findByGtin(gtin, mProductProfile);
                    if (product != null) {
                        wrapper.mProduct = new GS1BarcodeResult(product, null);
                    } else {
                        ErpRecord packaging = findByGtin(gtin, ErpService.getInstance().isV15AndHigher()
                                ? mPackagingTypeOdoo15Profile : mPackagingTypeProfile);
                        if (packaging == null && ErpService.getInstance().isV15AndHigher()) {
                            packaging = findByGtin(gtin, mPackagingTypeProfile);
                        }
                        if (packaging != null) {
                            wrapper.mPackaging = new GS1BarcodeResult(packaging, null);
                        }
                    }
                }
                BigDecimal count = parsed.contains(ApplicationIdentifier.COUNT) ? parsed.getDecimal(ApplicationIdentifier.COUNT)
                        : parsed.getDecimal(ApplicationIdentifier.VAR_COUNT);
                if (count != null) {
                    wrapper.mQty = new GS1BarcodeResult(wrapper.mProduct != null ? wrapper.mProduct.record : null, count.floatValue());
                }
                wrapper.mWeight = parsed.getDecimal(ApplicationIdentifier.NET_WEIGHT_KG);
                return wrapper;
            }

            @Override
            protected void onPostExecute(GS1BarcodeWrapper wrapper) {
                if (isAdded()) {
                    processGS1BarcodeResult(barcode, wrapper);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Searches a GTIN on the profile's model, also in its 13-digit form (a GTIN-14 with a leading
     * zero is the EAN-13 stored on most products). Runs synchronously.
     */
    private ErpRecord findByGtin(String gtin, ItemSearchTask.SearchProfile profile) {
        if (profile == null || profile.scannerSettings == null) {
            return null;
        }
        List<String> codes = new ArrayList<>();
        codes.add(gtin);
        if (gtin.length() == 14 && gtin.startsWith("0")) {
            codes.add(gtin.substring(1));
        }
        for (String code : codes) {
            ItemSearchTask.SearchResult result = new SyncSearch(getContext(), code, profile).search();
            if (result != null && !ValueHelper.isEmpty(result.records)) {
                return result.records.get(0);
            }
        }
        return null;
    }

    /**
     * Shows that a scan did not fit.
     */
    public void showWrongScan(String message) {
        showWrongToast(message);
    }

    /**
     * Receives the record found for a scan; null when nothing matched.
     *
     * @param contentType code of the search profile that found the record
     */
    protected void processScanResult(String barcode, int contentType, ErpRecord record) {
        processScanResult(barcode, contentType, record, null);
    }

    /**
     * Receives the record found for a scan with a quantity read from the code (null if none).
     * The default shows the "not found" message for a null record.
     *
     * @return true when the scan was handled
     */
    protected boolean processScanResult(String barcode, int contentType, ErpRecord record, Float data) {
        if (record == null) {
            showWrongScan(getString(R.string.toast_format_no_items_found_for_barcode, barcode));
        }
        return true;
    }

    /**
     * Receives what a GS1 code stands for: product or packaging, quantity and weight.
     */
    protected void processGS1BarcodeResult(String originalBarcode, GS1BarcodeWrapper fields) {
        if (fields.getProduct() != null) {
            processScanResult(originalBarcode, PROFILE_PRODUCT, fields.getProduct().record,
                    fields.getQty() != null ? fields.getQty().qty : null);
        } else {
            showWrongScan(getString(R.string.toast_format_no_items_found_for_barcode, originalBarcode));
        }
    }

    /**
     * The validate command was scanned.
     *
     * @return true when handled
     */
    protected boolean handleValidateAction() {
        return false;
    }

    /**
     * The cancel command was scanned.
     */
    protected boolean handleCancelAction() {
        return false;
    }

    /**
     * The put-in-pack command was scanned.
     */
    protected boolean handlePutInPackAction() {
        return false;
    }

    @Override
    public void onDestroy() {
        if (mScanTask != null) {
            mScanTask.cancel(true);
            mScanTask = null;
        }
        super.onDestroy();
    }

    /**
     * One lookup run on the calling thread.
     */
    private static class SyncSearch extends ItemSearchTask {
        SyncSearch(android.content.Context context, String barcode, SearchProfile profile) {
            super(context, barcode, profile);
        }

        SearchResult search() {
            return findItem(mProfiles[0], mCode);
        }
    }

    /**
     * A record found for one element of a GS1 code, with the quantity the code gives for it.
     */
    public static class GS1BarcodeResult {
        public ErpRecord record;
        public Float qty;

        public GS1BarcodeResult(ErpRecord record, Float qty) {
            this.record = record;
            this.qty = qty;
        }
    }

    /**
     * What a GS1 code stands for.
     */
    public static class GS1BarcodeWrapper {
        GS1BarcodeResult mProduct;
        GS1BarcodeResult mPackaging;
        GS1BarcodeResult mQty;
        BigDecimal mWeight;

        /**
         * @return the product whose GTIN the code holds, or null
         */
        public GS1BarcodeResult getProduct() {
            return mProduct;
        }

        /**
         * @return the packaging whose barcode the code's GTIN is, or null
         */
        public GS1BarcodeResult getPackaging() {
            return mPackaging;
        }

        /**
         * @return the count of items the code gives, or null
         */
        public GS1BarcodeResult getQty() {
            return mQty;
        }

        /**
         * @return the net weight in kg the code gives, or null
         */
        public BigDecimal getWeight() {
            return mWeight;
        }
    }
}
