/*
 * Holds the records a read call returns, which Gson fills into mResult; the getter swaps a missing
 * list for an empty one, so callers can loop over it without checking for null.
 */
package com.bririzo.merp.remote.dto.response;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A reply of read: the list of records read.
 */
public class FormDataResponse extends ErpBaseResponse {

    @SerializedName("result")
    private ArrayList<ErpRecord> mResult;

    public FormDataResponse() {
    }

    /**
     * Keeps the given list itself, so later changes to it show through getResult.
     */
    public FormDataResponse(ArrayList<ErpRecord> result) {
        mResult = result;
    }

    /**
     * The records read; never null.
     */
    public List<ErpRecord> getResult() {
        if (mResult == null) {
            mResult = new ArrayList<>();
        }
        return mResult;
    }

    public void setResult(ArrayList<ErpRecord> result) {
        mResult = result;
    }
}
