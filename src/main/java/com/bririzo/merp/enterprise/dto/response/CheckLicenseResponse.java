package com.bririzo.merp.enterprise.dto.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Check license response
 */

@SuppressWarnings("unused")
public class CheckLicenseResponse implements Serializable {

    /**
     * Current status
     */
    @SerializedName("status")
    private String mStatus;

    /**
     * Expire time
     */
    @SerializedName("expire_time")
    private long mExpireTime;

    /**
     * Check delay
     */
    @SerializedName("check_delay")
    private long mCheckDelay;

    /**
     * Constructor
     * @param status set status
     * @param expireTime set expire time
     */
    public CheckLicenseResponse(String status, long expireTime) {
        // This constructor leaves mCheckDelay at 0. With no setter, only deserialization fills it.
        this.mStatus = status;
        this.mExpireTime = expireTime;
    }

    /**
     * Constructor
     */
    public CheckLicenseResponse() {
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
     * Get expire time
     * @return returns expire time
     */
    public long getExpireTime() {
        // Both longs are primitives, so a missing "expire_time" or "check_delay" key reads as 0.
        // Callers cannot tell an absent value from an explicit zero.
        return mExpireTime;
    }

    /**
     * Set expire time
     * @param mExpireTime value to set
     */
    public void setExpireTime(long mExpireTime) {
        this.mExpireTime = mExpireTime;
    }

    /**
     * Get check delay
     * @return returns check delay
     */
    public long getCheckDelay() {
        return this.mCheckDelay;
    }
}
