package com.bririzo.merp.enterprise.dto.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Check Version request
 */

public class CheckVersionRequest implements Serializable {

    /**
     * Package id
     */
    @SerializedName("package")
    private String mPackage;

    /**
     * Version
     */
    @SerializedName("version")
    private int mVersion;

    /**
     * Constructor
     */
    public CheckVersionRequest() {
    }

    /**
     * Constructor
     * @param pkg set package id
     * @param deviceId not used
     * @param os not used
     */
    public CheckVersionRequest(String pkg, String deviceId, String os) {
        // Only the package is kept. mVersion stays 0 until setVersion is called, and as a
        // primitive int it is always written, so an unset request sends "version": 0.
        this.mPackage = pkg;
    }

    /**
     * Get package id
     * @return returns package id
     */
    public String getPackage() {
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
     * Get version
     * @return returns version
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Set version
     * @param mVersion version to set
     */
    public void setVersion(int mVersion) {
        this.mVersion = mVersion;
    }
}
