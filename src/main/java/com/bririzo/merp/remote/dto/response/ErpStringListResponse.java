package com.bririzo.merp.remote.dto.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A reply whose result is a list of texts, e.g. the installed module names.
 */
public class ErpStringListResponse extends ErpBaseResponse {

    @SerializedName("result")
    private ArrayList<String> mResult;

    public ErpStringListResponse() {
    }

    /**
     * The texts; never null.
     */
    public List<String> getResult() {
        if (mResult == null) {
            mResult = new ArrayList<>();
        }
        return mResult;
    }

    public void setResult(List<String> result) {
        mResult = result == null ? null : new ArrayList<>(result);
    }
}
