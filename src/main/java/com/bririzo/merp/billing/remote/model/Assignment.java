/*
 * Gson-mapped pair of a token and its status string; getTokenStatus converts the status through
 * TokenStatus.get.
 */
package com.bririzo.merp.billing.remote.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Assignment implements Serializable {
    @SerializedName("token")
    private String mToken;
    @SerializedName("status")
    private String mStatus;

    /**
     * Leaves both fields null; deserialization can fill them from the token and status keys.
     */
    public Assignment(){}

    public Assignment(String token, String status) {
        mToken = token;
        mStatus = status;
    }

    public String getToken() {
        return mToken;
    }

    public String getStatus() {
        return mStatus;
    }

    public TokenStatus getTokenStatus() {
        return TokenStatus.get(mStatus);
    }
}
