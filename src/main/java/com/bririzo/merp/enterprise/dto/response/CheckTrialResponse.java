package com.bririzo.merp.enterprise.dto.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Check trial response
 */

@SuppressWarnings("unused")
public class CheckTrialResponse implements Serializable {

    /**
     * Current status
     */
    @SerializedName("status")
    private String mStatus;

    /**
     * Trial expire time
     */
    @SerializedName("expire_time")
    private long mExpireTime;

    /**
     * Constructor
     * @param status set status
     * @param expireTime set trial expire time
     */
    public CheckTrialResponse(String status, long expireTime) {
        // Status is kept as a free-form string, and no set of allowed values is enforced here.
        this.mStatus = status;
        this.mExpireTime = expireTime;
    }

    /**
     * Constructor
     */
    public CheckTrialResponse() {
    }

    /**
     * Get status
     * @return returns current status
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * Set status
     * @param mStatus value to set
     */
    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    /**
     * Get trial expire time
     * @return returns trial expire time
     */
    public long getExpireTime() {
        // A missing "expire_time" key leaves this at 0, indistinguishable from an explicit zero,
        // because the field is a primitive long.
        return mExpireTime;
    }

    /**
     * Set trial expire time
     * @param mExpireTime value to set
     */
    public void setExpireTime(long mExpireTime) {
        this.mExpireTime = mExpireTime;
    }
}
