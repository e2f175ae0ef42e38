/*
 * Response body holding the raw status string, which getAssignStatus maps onto an AssignStatus
 * constant.
 */
package com.bririzo.merp.billing.remote.dto;

import com.google.gson.annotations.SerializedName;
import com.bririzo.merp.billing.remote.model.AssignStatus;

import java.io.Serializable;

public class AssignTokenResponse implements Serializable {
    @SerializedName("status")
    private String mStatus;

    public String getStatus() {
        return mStatus;
    }

    /**
     * Status values that match no constant, or a missing status, come back as UNKNOWN rather than
     * null.
     */
    public AssignStatus getAssignStatus() {
        return AssignStatus.get(mStatus);
    }
}
