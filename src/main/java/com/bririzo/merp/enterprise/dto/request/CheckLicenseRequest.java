package com.bririzo.merp.enterprise.dto.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Check license request
 */

@SuppressWarnings("unused")
public class CheckLicenseRequest implements Serializable {

    /**
     * Package id
     */
    @SerializedName("package")
    private String mPackage;

    /**
     * Device id
     */
    @SerializedName("device_id")
    private String mDeviceId;

    /**
     * Operating system
     */
    @SerializedName("os")
    private String mOS;

    /**
     * Empty constructor
     */
    public CheckLicenseRequest() {
    }

    /**
     * Constructor
     * @param deviceId set device id
     */
    public CheckLicenseRequest(String deviceId) {
        // This constructor takes only the device id and fixes the package and OS to literal
        // values. Use the three-argument constructor for any other package or OS.
        this.mPackage = "com.bririzo.merp.warehouse.lifetime";
        this.mDeviceId = deviceId;
        this.mOS = "android";
    }

    /**
     * Constructor
     * @param packageId set package id
     * @param deviceId set device id
     * @param os set os
     */
    public CheckLicenseRequest(String packageId, String deviceId, String os) {
        // Values are stored as given, and a null one is left out of the JSON by a default Gson
        // instance.
        this.mPackage = packageId;
        this.mDeviceId = deviceId;
        this.mOS = os;
    }

    /**
     * Get package id
     * @return returns package
     */
    public String getPackage() {
        // After the one-argument constructor this returns the fixed package literal, unless
        // setPackage has replaced it.
        return mPackage;
    }

    /**
     * Set package id
     * @param mPackage value to set
     */
    public void setPackage(String mPackage) {
        this.mPackage = mPackage;
    }

    /**
     * Get device id
     * @return returns device id
     */
    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * Set device id
     * @param mDeviceId value to set
     */
    public void setDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    /**
     * Get os
     * @return returns os
     */
    public String getOS() {
        return mOS;
    }

    /**
     * Set os
     * @param mOS value to set
     */
    public void setOS(String mOS) {
        this.mOS = mOS;
    }
}
