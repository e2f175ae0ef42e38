package com.bririzo.merp.enterprise.dto.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Base response model
 */

public class BaseResponse<T> implements Serializable {

    /**
     * Current status
     */
    @SerializedName("status")
    private int mStatus;

    /**
     * Result object
     */
    @SerializedName("result")
    private T mResult;

    /**
     * Error object
     */
    @SerializedName("error")
    private ResponseError mError;

    /**
     * Constructor
     */
    public BaseResponse() {
    }

    /**
     * Constructor
     * @param result set result
     * @param status set status
     * @param error set error
     */
    public BaseResponse(T result, int status, ResponseError error) {
        // Status, result and error are stored independently. Nothing here ties a particular status
        // to the presence of an error or a result.
        this.mResult = result;
        this.mStatus = status;
        this.mError = error;
    }

    /**
     * Get result
     * @return returns result object
     */
    public T getResult() {
        // T is erased at runtime, so Gson must be given the full parameterized type to build the
        // result as T. With only the raw class, the result comes back as generic maps and lists.
        return mResult;
    }

    /**
     * Set result
     * @param mResult object to set
     */
    public void setResult(T mResult) {
        this.mResult = mResult;
    }

    /**
     * Get status
     * @return returns status
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Set status
     * @param mStatus set status
     */
    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    /**
     * Get error
     * @return returns error object
     */
    public ResponseError getError() {
        return mError;
    }

    /**
     * Set error
     * @param mError object to set
     */
    public void setError(ResponseError mError) {
        this.mError = mError;
    }

    /**
     * Is there any error
     * @return returns true - if error occurred
     */
    public boolean isError() {
        // Only the error object is consulted. A response whose "error" key is absent or JSON null
        // reports no error, whatever its status.
        return mError != null;
    }
}
