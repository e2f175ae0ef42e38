/*
 * Request body that Gson serializes under the annotated keys, pairing a device id and a token with
 * a SKU string; package and os are the same constants in every instance.
 */
package com.bririzo.merp.billing.remote.dto;

import com.google.gson.annotations.SerializedName;
import com.bririzo.merp.billing.ProductSku;

import java.io.Serializable;

public class AssignTokenRequest implements Serializable {
    @SerializedName("package")
    private final String mPackage = "com.bririzo.merp.warehouse.lifetime";
    @SerializedName("os")
    private final String mOS = "android";
    @SerializedName("device_id")
    private final String mDeviceId;
    @SerializedName("token")
    private final String mToken;
    @SerializedName("sku")
    private final String mSku;

    public AssignTokenRequest(String deviceId, String token, ProductSku sku) {
        mDeviceId = deviceId;
        mToken = token;
        // Only the sku string of the given ProductSku is kept; a null sku throws
        // NullPointerException here.
        mSku = sku.sku;
    }
}
