/*
 * Builds share text for a record off the main thread. The text is a deep link to the record's form
 * view, prefixed by the record's display name when one is found. createDeepLink assembles the link
 * from the saved server URL, the user's database, the record id, the model, the action id and an
 * optional project id taken from the action context. The name comes from a server name lookup,
 * with the local record's name as fallback.
 */
package com.bririzo.merp.model.action.share;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bririzo.merp.enterprise.task.AtomicResult;
import com.bririzo.merp.model.action.ActionUtil;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareTask extends AsyncTask<Void, Void, String> {

    private ErpId mErpId;
    private String resourceModel;
    private BaseAction mErpActionInfo;
    private Context mContext;
    private ErpRecord mErpRecord;

    public ShareTask(ErpId erpId, String mResourceModel, BaseAction erpActionInfo, Context context, ErpRecord erpRecord) {
        mErpId = erpId;
        resourceModel = mResourceModel;
        mErpActionInfo = erpActionInfo;
        mContext = context;
        mErpRecord = erpRecord;
    }

    @Override
    protected String doInBackground(Void... params) {
        return createDeepLink();
    }

    private String fetchRecordName() {
        final ErpDataService dataService = ErpService.getInstance().getDataService();
        // AtomicResult carries the name out of the response handler. getResult is read as soon as
        // getModelName returns, so the name is there only if the handler has already stored it.
        final AtomicResult<String> result = new AtomicResult<>();

        dataService.getModelName(resourceModel, mErpId, new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpIdPair>>>() {
            @Override
            public void onSuccess(ErpGenericResponse<ArrayList<ErpIdPair>> response) {
                // Stores the value of the pair whose key equals the requested id; if no key
                // matches, nothing is stored.
                for (ErpIdPair erpIdPair : response.result) {
                    if(erpIdPair.getKey().equals(mErpId)) {
                        result.setResult(erpIdPair.getValue());
                        break;
                    }
                }
            }
        }, false);

        return result.getResult();
    }

    private String createDeepLink() {
        String baseUrl = ErpPreference.getServerUrl(mContext) + "/";
        String dbName = UserService.getUserAccount(mContext).getDatabase();
        ErpId actionId = ActionUtil.getActionId(mErpActionInfo);
        Object ctx = ActionUtil.getContext(mErpActionInfo);

        // Example with server URL S, database prod, id 42, model sale.order and action 7:
        // S/?db=prod&#id=42&view_type=form&model=sale.order&action=7. With no database the query
        // part is skipped, so the link starts S/#id=42.
        if(!TextUtils.isEmpty(dbName)) baseUrl = baseUrl.concat("?db=").concat(dbName).concat("&");
        if(mErpId.getData() != null) baseUrl = baseUrl.concat("#id=").concat(mErpId.getData().toString());
        baseUrl = baseUrl.concat("&view_type=form");
        if(!TextUtils.isEmpty(resourceModel)) baseUrl = baseUrl.concat("&model=").concat(resourceModel);
        if(actionId != null && !actionId.isEmptyId()) baseUrl = baseUrl.concat("&action=").concat(String.valueOf(actionId.getData()));
        if(ctx instanceof HashMap<?, ?>) {
            HashMap contextMap = (HashMap) ctx;
            // A default_project_id key whose value is null adds nothing. A non-null value is
            // appended as active_id using its toString.
            if(contextMap.containsKey("default_project_id")) {
                Object projectId = contextMap.get("default_project_id");
                baseUrl = projectId != null ?
                        baseUrl.concat("&active_id=").concat(projectId.toString()) :
                        baseUrl;
            }
        }

        String shareTitle = fetchRecordName();

        if(ValueHelper.isEmpty(shareTitle)) shareTitle = mErpRecord.getName();

        // Title and link are joined by a single space. If neither source gives a title, only the
        // link is returned.
        return !ValueHelper.isEmpty(shareTitle) ? shareTitle.concat(" ").concat(baseUrl) : baseUrl;
    }

}
