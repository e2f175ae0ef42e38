package com.bririzo.merp.remote.dto.response;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.v6.V6NewRecordResponse;
import com.google.gson.annotations.SerializedName;

/**
 * A reply of create: the new record's id.
 */
public class ErpNewRecordResponse extends ErpBaseResponse {

    @SerializedName("result")
    private ErpId mResult;

    public ErpNewRecordResponse() {
    }

    /**
     * Converts a 6.x create reply ({"result": {"result": id}}), keeping its envelope.
     */
    public ErpNewRecordResponse(ErpGenericResponse<V6NewRecordResponse> response) {
        if (response != null) {
            setJsonRpc(response.getJsonRpc());
            setId(response.getId());
            setError(response.getError());
            if (response.result != null) {
                mResult = response.result.getResult();
            }
        }
    }

    public ErpId getResult() {
        return mResult;
    }

    public void setResult(ErpId result) {
        mResult = result;
    }
}
