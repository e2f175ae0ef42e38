package com.bririzo.merp.enterprise.dto.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Deactivate request
 */

@SuppressWarnings("unused")
public class DeactivateRequest implements Serializable {

    /**
     * Package name
     */
    @SerializedName("package")
    private String mPackage;

    /**
     * Device id
     */
    @SerializedName("device_id")
    private String mDeviceId;

    /**
     * Constructor
     */
    public DeactivateRequest() {
    }

    /**
     * Constructor
     * @param packageName set package name
     * @param deviceId set device id
     */
    public DeactivateRequest(String packageName, String deviceId) {
        // Both values are stored as given, with no checks.
        this.mPackage = packageName;
        this.mDeviceId = deviceId;
    }

    /**
     * Get package name
     * @return returns package name
     */
    public String getmPackage() {
        // These accessors keep the "m" prefix in their names. Gson reads the fields directly, so
        // the JSON keys stay "package" and "device_id" whatever the accessors are called.
        return mPackage;
    }

    /**
     * Set package name
     * @param mPackage value to set
     */
    public void setmPackage(String mPackage) {
        this.mPackage = mPackage;
    }

    /**
     * Get device id
     * @return returns device id
     */
    public String getmDeviceId() {
        return mDeviceId;
    }

    /**
     * Set device id
     * @param mDeviceId value to set
     */
    public void setmDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

}
