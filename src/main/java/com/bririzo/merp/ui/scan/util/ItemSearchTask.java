package com.bririzo.merp.ui.scan.util;

import android.content.Context;
import android.os.AsyncTask;

import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpError;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Looks a scanned barcode up on the server. The search profiles are tried in order, each one a
 * model with the fields holding barcodes; the first profile with matching records gives the
 * result. The lookups run in the background, the result comes to {@link #onPostExecute(SearchResult)}
 * on the main thread (null when nothing matched).
 */
public class ItemSearchTask extends AsyncTask<Void, Void, ItemSearchTask.SearchResult> {

    protected final Context mContext;
    protected final String mCode;
    protected final SearchProfile[] mProfiles;
    /**
     * Server error of the last failed lookup, null if none.
     */
    protected ErpError mError;

    public ItemSearchTask(Context context, String barcode, SearchProfile... profiles) {
        mContext = context;
        mCode = barcode;
        mProfiles = profiles;
    }

    @Override
    protected SearchResult doInBackground(Void... voids) {
        if (mProfiles == null || ValueHelper.isEmpty(mCode)) {
            return null;
        }
        for (SearchProfile profile : mProfiles) {
            if (profile == null || isCancelled()) {
                continue;
            }
            SearchResult result = findItem(profile, mCode);
            if (result != null && !ValueHelper.isEmpty(result.records)) {
                return result;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(SearchResult result) {
    }

    /**
     * Searches one profile's model for records whose barcode fields equal the code, within the
     * profile's domain. Runs the request synchronously.
     *
     * @return the records found, or null when nothing matched, the profile cannot search or the
     * request failed
     */
    protected SearchResult findItem(final SearchProfile profile, String value) {
        Set<String> fieldSet = new HashSet<>();
        if (ValueHelper.isEmpty(profile.mFields)) {
            fieldSet.add("id");
            fieldSet.add("name");
            fieldSet.add("display_name");
        } else {
            fieldSet.addAll(Arrays.asList(profile.mFields));
        }

        List<Object> domain = new ArrayList<>();
        try {
            if (profile.scannerSettings == null) {
                return null;
            }
            domain.addAll(profile.scannerSettings.getDomain());
            String[] barcodeFields = profile.scannerSettings.getBarcodeFields();
            if (ValueHelper.isEmpty(barcodeFields)) {
                return null;
            }
            List<Object> barcodeTerms = new ArrayList<>();
            for (String field : barcodeFields) {
                barcodeTerms.add(OEDomain.eq(field, value));
            }
            Collections.addAll(domain, OEDomain.or(barcodeTerms));
        } catch (IllegalStateException e) {
            return null;
        }

        final SearchResult[] found = new SearchResult[1];
        JsonResponseHandler<ErpDataResponse> handler = new JsonResponseHandler<ErpDataResponse>(true) {
            @Override
            public void onSuccess(ErpDataResponse response) {
                if (response.getResult() != null && !ValueHelper.isEmpty(response.getResult().getRecords())) {
                    found[0] = new SearchResult(profile.code, profile.modelName, response.getResult().getRecords());
                }
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                mError = response.getError();
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }
        };
        ErpDataService dataService = ErpService.getInstance().getDataService();
        dataService.loadData(profile.modelName, fieldSet, null, domain, new ErpPageController(0, 0, ""), handler, false);
        return found[0];
    }

    /**
     * Where a barcode is searched: the model, its barcode fields and a domain limiting the
     * records.
     */
    public static class ScannerSettings {
        private final String[] mBarcodeFields;
        private Object[] mDomain;

        public ScannerSettings(String[] barcodeFields, Object[] domain) {
            mBarcodeFields = barcodeFields;
            mDomain = domain;
        }

        public ScannerSettings(String... barcodeFields) {
            this(barcodeFields, null);
        }

        /**
         * @return the domain terms the found records must also match
         * @throws IllegalStateException when the settings name no barcode field to search
         */
        public List<Object> getDomain() {
            if (ValueHelper.isEmpty(mBarcodeFields)) {
                throw new IllegalStateException("No barcode field to search");
            }
            return mDomain == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(mDomain));
        }

        public void setDomain(Object[] domain) {
            mDomain = domain;
        }

        public String[] getBarcodeFields() {
            return mBarcodeFields;
        }
    }

    /**
     * One kind of record a scan may stand for. The code tells the caller which kind was found.
     */
    public static class SearchProfile {
        public int code;
        public String modelName;
        public String[] mFields;
        public ScannerSettings scannerSettings;

        public SearchProfile(int code, String modelName, String[] fields, ScannerSettings scannerSettings) {
            this.code = code;
            this.modelName = modelName;
            this.mFields = fields;
            this.scannerSettings = scannerSettings;
        }
    }

    /**
     * Records found for a scan, with the code and model of the profile that found them.
     */
    public static class SearchResult {
        public final int code;
        public final String modelName;
        public final List<ErpRecord> records;

        public SearchResult(int code, String modelName, List<ErpRecord> records) {
            this.code = code;
            this.modelName = modelName;
            this.records = records;
        }
    }
}
