/*
 * Fetches display names for batches of record ids, one server request per model, and collects them
 * as a map from model name to a map from id to name. doInBackground walks the model-to-ids map
 * given at construction and hands each entry to getModelName with its own response handler. Every
 * handler that succeeds adds one model's entry to the single result map that all of them share.
 * The map is returned after the loop with the entries whose handlers have run by then.
 */
package com.bririzo.merp.ui.util.components.m2m;

import android.content.Context;
import android.os.AsyncTask;

import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for downloading model's names from the server and
 * storing them in the memory, based on their id's.
 */
public class DownloadModelNamesTask extends AsyncTask<Void, Void, HashMap<String, HashMap<ErpId, String>>
        > {
    private Context mContext;
    private HashMap<String, Set<Object>> mDataToLoad;

    /**
     * This method creates an instance of {@link DownloadModelNamesTask}
     * @param context displaying context
     * @param dataToLoad dataSet that should be loaded
     */
    public DownloadModelNamesTask(Context context, HashMap<String, Set<Object>> dataToLoad) {
        this.mContext = context;
        this.mDataToLoad = dataToLoad;
    }

    @Override
    protected HashMap<String, HashMap<ErpId, String>> doInBackground(Void[] voids) {
        final ErpDataService service = ErpService.getInstance().getDataService();

        final HashMap<String, HashMap<ErpId, String>> result = new HashMap<>();

        // The loop variable is final for each iteration, so each handler stores its names under
        // the model it was created for.
        for (final Map.Entry<String, Set<Object>> entry: mDataToLoad.entrySet()) {
            JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>> downloadHandler
                    = new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>>(false) {

                @Override
                public void onSuccess(ErpGenericResponse<ArrayList<ErpIdPair>> response) {
                    final HashMap<ErpId, String> mapData = new HashMap<>();
                    // If the response repeats an id, the later name overwrites the earlier one.
                    // Only onSuccess writes to the result, so a failed request adds no key for its
                    // model.
                    for (ErpIdPair erpIdPair: response.result) {
                        mapData.put(erpIdPair.getKey(), erpIdPair.getValue());
                    }
                    result.put(entry.getKey(), mapData);
                }
            };

            service.getModelName(entry.getKey(), entry.getValue(), downloadHandler, false);

        }
        return result;
    }
}
