/*
 * Response DTO that maps the JSON result value into an ErpId, with a no-argument constructor for
 * Gson.
 */
package com.bririzo.merp.remote.dto.response.v6;

import com.google.gson.annotations.SerializedName;
import com.bririzo.merp.remote.dto.response.model.ErpId;

public class V6NewRecordResponse {
    @SerializedName("result")
    private ErpId mResult;

    public ErpId getResult() {
        return mResult;
    }

    public void setResult(ErpId result) {
        this.mResult = result;
    }

    public V6NewRecordResponse() {
    }
}
