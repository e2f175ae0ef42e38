/*
 * Holds a server action deserialized by Gson, with snake_case JSON keys mapped onto its fields. To
 * run it, execute asks the data service for the full action definition under the inherited id.
 * Whatever BaseAction the server returns is then dispatched through ActionUtil with a fresh
 * ActiveActionContext, so what actually happens depends on the returned action.
 */
package com.bririzo.merp.model.action.server;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.bririzo.merp.model.action.ActionUtil;
import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.ClientActionType;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;

public class ServerAction extends BaseAction {

    private String name;
    @SerializedName("model_id")
    private ErpIdPair modelId;
    @SerializedName("action_id")
    private ErpId actionId;
    @SerializedName("record_id")
    private ErpId recordId;

    public void execute(final Context context) {
        ErpDataService dataService = ErpService.getInstance().getDataService();
        // Only the inherited id identifies the action; the two nulls and the two true flags are
        // passed through unchanged.
        dataService.loadAction(id, null, null,
                new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {

                    @Override
                    public void onSuccess(ErpGenericResponse<BaseAction> response) {
                        // The action that runs is the one carried in the response, not this
                        // object.
                        BaseAction action = response.result;
                        ActionUtil.executeAction(context, action, null, new ActiveActionContext());
                    }
                }, true, true);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ErpIdPair getModelId() {
        return modelId;
    }

    public void setModelId(ErpIdPair modelId) {
        this.modelId = modelId;
    }

    public ErpId getActionId() {
        return actionId;
    }

    public void setActionId(ErpId actionId) {
        this.actionId = actionId;
    }

    public ErpId getRecordId() {
        return recordId;
    }

    public void setRecordId(ErpId recordId) {
        this.recordId = recordId;
    }

    /**
     * getType and getClientActionType both report SERVER: the first as its action name string, the
     * second as the enum constant.
     */
    @Override
    public String getType() {
        return ClientActionType.SERVER.getActionName();
    }

    @Override
    public ClientActionType getClientActionType() {
        return ClientActionType.SERVER;
    }
}
