package com.bririzo.merp.remote.dto.response;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A reply of a paged search: {"length": total, "records": [...]}.
 */
public class ErpDataResponse extends ErpBaseResponse {

    @SerializedName("result")
    private ErpData mResult;

    public ErpDataResponse() {
    }

    public ErpDataResponse(ErpData result) {
        mResult = result;
    }

    public ErpData getResult() {
        return mResult;
    }

    public void setResult(ErpData result) {
        mResult = result;
    }

    /**
     * One page of records with the number of all records that match.
     */
    public static class ErpData implements Serializable {

        @SerializedName("length")
        private int mLength;

        @SerializedName("records")
        private ArrayList<ErpRecord> mRecords;

        public ErpData() {
        }

        public ErpData(int length, ArrayList<ErpRecord> records) {
            mLength = length;
            mRecords = records;
        }

        /**
         * The number of all matching records, not only this page.
         */
        public int getLength() {
            return mLength;
        }

        public void setLength(int length) {
            mLength = length;
        }

        /**
         * The records of this page, a mutable list; never null.
         */
        public ArrayList<ErpRecord> getRecords() {
            if (mRecords == null) {
                mRecords = new ArrayList<>();
            }
            return mRecords;
        }

        public void setRecords(ArrayList<ErpRecord> records) {
            mRecords = records;
        }
    }
}
