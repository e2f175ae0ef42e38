package com.bririzo.merp.enterprise.dto.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Deactivate response
 */

@SuppressWarnings("unused")
public class DeactivateResponse implements Serializable {

    /**
     * Status
     */
    @SerializedName("status")
    private String mStatus;

    /**
     * Constructor
     * @param status set status
     */
    public DeactivateResponse(String status) {
        // Status is a raw string with no enumerated values. It is null when the response omits
        // "status" or sends JSON null.
        this.mStatus = status;
    }

    /**
     * Constructor
     */
    public DeactivateResponse() {
    }

    /**
     * Get status
     * @return returns status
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
}
