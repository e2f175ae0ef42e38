package com.bririzo.merp.remote.dto.response;

import com.google.gson.annotations.SerializedName;

/**
 * A reply whose result is read as text (a number result arrives as its digits).
 */
public class ErpStringResponse extends ErpBaseResponse {

    @SerializedName("result")
    private String mResult;

    public ErpStringResponse() {
    }

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        mResult = result;
    }
}
