/*
 * Looks up a scanned barcode in the profile's model through the remote data service. It first
 * builds the field set, then a search domain from the scanner settings, the barcode fields and,
 * for every model except stock.location, a state filter. It then loads the data with a callback
 * that stores a SearchResult, or null, in a shared AtomicResult that findItem returns.
 */
package com.bririzo.merp.ui.scan.util;

import android.content.Context;
import android.widget.Toast;

import com.bririzo.merp.R;
import com.bririzo.merp.enterprise.task.AtomicResult;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.ui.warehouse.util.StockPickingState;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class which is responsible for searching for an item in stock.picking modelName
 */

public class StockPickingSearchTask extends ItemSearchTask {

    public StockPickingSearchTask(Context context, String barcode, SearchProfile... profiles) {
        super(context, barcode, profiles);
    }

    /**
     * Returns a SearchResult with the matching records, or null when building the domain fails,
     * the server finds nothing or the request fails.
     */
    @Override
    protected SearchResult findItem(final SearchProfile profile, String value) {

        ErpDataService dataService = ErpService.getInstance().getDataService();

        Set<String> fieldSet = new HashSet<>();

        // With no fields configured on the profile, only id, name and display_name are requested.
        if (ValueHelper.isEmpty(profile.mFields)) {

            //Add default fields here
            fieldSet.add("id");
            fieldSet.add("name");
            fieldSet.add("display_name");
        } else {
            fieldSet.addAll(Arrays.asList(profile.mFields));
        }

        List domain = new ArrayList();

        try {
            // The settings domain comes first, and the barcode and state conditions are appended
            // after it.
            domain.addAll(profile.scannerSettings.getDomain());

            String[] barcodeFields = profile.scannerSettings.getBarcodeFields();

            ArrayList<Object> barcodeDomainElements = new ArrayList<>();
            // One case-insensitive match per barcode field on the scanned code; for example, two
            // fields give two elements joined by a single or.
            for (String field : barcodeFields) {
                barcodeDomainElements.add(OEDomain.iLike(field, mCode));
            }
            //Add all barcode fields related search params
            Collections.addAll(domain, OEDomain.or(barcodeDomainElements));

            //Current model is not location
            if(! profile.modelName.equals("stock.location")){
                // Pickings must be in one of three states: assigned, partially available or
                // confirmed.
                List<Object> modelDomainList = new ArrayList<>();
                modelDomainList.add(OEDomain.eq("state", StockPickingState.ASSIGNED.getValue()));
                modelDomainList.add(OEDomain.eq("state", StockPickingState.PARTIALLY_AVAILABLE.getValue()));
                modelDomainList.add(OEDomain.eq("state", StockPickingState.CONFIRMED.getValue()));

                //Add to domain
                Collections.addAll(domain, OEDomain.or(modelDomainList));
            }

        } catch (IllegalStateException e) {

            //Searching is not possible - display error message
            Toast.makeText(mContext, R.string.toast_invalid_barcode_field, Toast.LENGTH_SHORT).show();
            // Any IllegalStateException while reading the settings ends the search with a toast
            // and a null result, and no request is sent.
            return null;
        }

        // The callback writes into this holder, and findItem returns what it holds after loadData.
        final AtomicResult<SearchResult> result = new AtomicResult<>();

        JsonResponseHandler callback = new JsonResponseHandler<ErpDataResponse>(true) {
            @Override
            public void onSuccess(ErpDataResponse response) {

                // A result with no records is reported as null, not as an empty SearchResult.
                if (response.getResult().getLength() < 1) {
                    result.setResult(null);
                } else {
                    result.setResult(new SearchResult(profile.code, profile.modelName, response.getResult().getRecords()));
                }
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                super.onFail(response);
                result.setResult(null);
                // Only the server-error path records mError; a transport failure in onFailure
                // leaves mError untouched.
                mError = response.getError();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                result.setResult(null);
            }
        };

        ErpPageController pageController = new ErpPageController(0, 0, "");

        // No extra context is passed, and the domain built above is the whole filter.
        dataService.loadData(profile.modelName, fieldSet, null, domain, pageController, callback, false);
        return result.getResult();
    }
}
