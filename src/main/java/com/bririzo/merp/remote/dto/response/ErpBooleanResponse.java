package com.bririzo.merp.remote.dto.response;

import com.google.gson.annotations.SerializedName;

/**
 * A reply whose result is true or false (write, unlink, ...).
 */
public class ErpBooleanResponse extends ErpBaseResponse {

    @SerializedName("result")
    private boolean mResult;

    public ErpBooleanResponse() {
    }

    public ErpBooleanResponse(boolean result) {
        mResult = result;
    }

    public boolean isResult() {
        return mResult;
    }

    public void setResult(boolean result) {
        mResult = result;
    }
}
