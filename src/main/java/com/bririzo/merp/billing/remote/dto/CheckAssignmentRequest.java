/*
 * Request body carrying a device id and a string-to-string purchases map, with the package and os
 * constants, for Gson to serialize under the annotated keys.
 */
package com.bririzo.merp.billing.remote.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class CheckAssignmentRequest implements Serializable {
    @SerializedName("package")
    private String mPackage = "com.bririzo.merp.warehouse.lifetime";
    @SerializedName("os")
    private final String mOS = "android";
    @SerializedName("purchases")
    private HashMap<String, String> mPurchases = new HashMap<>();
    @SerializedName("device_id")
    private final String mDeviceId;

    public CheckAssignmentRequest(String deviceId, HashMap<String, String> purchases) {
        mDeviceId = deviceId;
        // putAll copies the caller's entries, so later edits to that map do not reach this
        // request.
        mPurchases.putAll(purchases);
    }
}
