/*
 * Response body parsed by Gson whose purchases map holds one Assignment per key; getPurchases
 * returns that map itself, not a copy.
 */
package com.bririzo.merp.billing.remote.dto;

import com.google.gson.annotations.SerializedName;
import com.bririzo.merp.billing.remote.model.Assignment;

import java.io.Serializable;
import java.util.HashMap;

public class CheckAssignmentResponse implements Serializable {

    @SerializedName("purchases")
    private HashMap<String, Assignment> mPurchases;

    public HashMap<String, Assignment> getPurchases() {
        return mPurchases;
    }
}
