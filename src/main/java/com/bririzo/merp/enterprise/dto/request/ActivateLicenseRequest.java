package com.bririzo.merp.enterprise.dto.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Activate license request
 */

@SuppressWarnings("unused")
public class ActivateLicenseRequest implements Serializable{

    /**
     * Package name
     */
    @SerializedName("package")
    private String mPackage;

    /**
     * Device Id
     */
    @SerializedName("device_id")
    private String mDeviceId;

    /**
     * Operating system
     */
    @SerializedName("os")
    private String mOS;

    /**
     * User info
     */
    @SerializedName("user_info")
    private String mUserInfo;

    /**
     * Operating system version
     */
    @SerializedName("os_version")
    private String mOSVersion;

    /**
     * License code
     */
    @SerializedName("license_code")
    private String mLicenseCode;

    /**
     * Constructor
     */
    public ActivateLicenseRequest() {
    }

    /**
     * Constructor
     * @param packageName set package name
     * @param deviceId set device id
     * @param OS set os
     * @param userInfo set user info
     * @param OSVersion set os version
     * @param licenseCode set license code
     */
    public ActivateLicenseRequest(String packageName, String deviceId, String OS, String userInfo, String OSVersion, String licenseCode) {
        // All six values are stored as given, with no null or format checks. A field left null is
        // dropped from the JSON by a default Gson instance, because Gson skips nulls unless
        // serializeNulls is enabled.
        this.mPackage = packageName;
        this.mDeviceId = deviceId;
        this.mOS = OS;
        this.mUserInfo = userInfo;
        this.mOSVersion = OSVersion;
        this.mLicenseCode = licenseCode;
    }

    /**
     * Get package
     * @return returns package
     */
    public String getPackage() {
        // The JSON key comes from @SerializedName on the field. Accessor names play no part in
        // serialization, so renaming a getter or setter keeps the wire format, while editing an
        // annotation string changes it.
        return mPackage;
    }

    /**
     * Set package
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
     * Get OS
     * @return returns OS
     */
    public String getOS() {
        return mOS;
    }

    /**
     * Set OS
     * @param mOS value to set
     */
    public void setOS(String mOS) {
        this.mOS = mOS;
    }

    /**
     * Get user info
     * @return returns user info
     */
    public String getUserInfo() {
        return mUserInfo;
    }

    /**
     * Set user info
     * @param mUserInfo value to set
     */
    public void setUserInfo(String mUserInfo) {
        this.mUserInfo = mUserInfo;
    }

    /**
     * Get OS version
     * @return returns os version
     */
    public String getOSVersion() {
        return mOSVersion;
    }

    /**
     * Set OS version
     * @param mOSVersion value to set
     */
    public void setOSVersion(String mOSVersion) {
        this.mOSVersion = mOSVersion;
    }

    /**
     * Get license code
     * @return returns license code
     */
    public String getLicenseCode() {
        return mLicenseCode;
    }

    /**
     * Set license code
     * @param mLicenseCode value to set
     */
    public void setLicenseCode(String mLicenseCode) {
        // A request built with the empty constructor has every field null. The setters must fill
        // it in before it is sent.
        this.mLicenseCode = mLicenseCode;
    }
}
