package com.bririzo.merp.enterprise.edd.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Licence-server answer to an activate, check or deactivate call. "license" carries the status
 * (valid, invalid, expired, inactive, site_inactive, disabled, deactivated, failed...). Values the
 * server may send as numbers or false are kept as text.
 */
public class ActivateLicense implements Serializable {
    @SerializedName("success")
    private boolean mSuccess;
    @SerializedName("license")
    private String mLicense;
    @SerializedName("item_id")
    private String mItemId;
    @SerializedName("item_name")
    private String mItemName;
    @SerializedName("expires")
    private String mExpires;
    @SerializedName("payment_id")
    private String mPaymentId;
    @SerializedName("customer_name")
    private String mCustomerName;
    @SerializedName("customer_email")
    private String mCustomerEmail;
    @SerializedName("customer_id")
    private String mCustomerId;
    @SerializedName("license_id")
    private String mLicenseId;
    @SerializedName("license_limit")
    private String mLicenseLimit;
    @SerializedName("site_count")
    private String mSiteCount;
    @SerializedName("activations_left")
    private String mActivationsLeft;
    @SerializedName("checksum")
    private String mChecksum;
    @SerializedName("error")
    private String mError;
    @SerializedName("message")
    private String mMessage;

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getLicense() {
        return mLicense;
    }

    /**
     * Expiry as "yyyy-MM-dd HH:mm:ss" or "lifetime".
     */
    public String getExpires() {
        return mExpires;
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public String getLicenseId() {
        return mLicenseId;
    }

    /**
     * Error code of a refused call (for example "expired" or "no_activations_left"), or null.
     */
    public String getError() {
        return mError;
    }

    /**
     * Readable text the server sent with its answer, or null.
     */
    public String getMessage() {
        return mMessage;
    }
}
