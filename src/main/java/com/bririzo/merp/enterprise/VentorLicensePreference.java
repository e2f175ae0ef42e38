package com.bririzo.merp.enterprise;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored state of the licence-key scheme: the product id the licence server knows this app by,
 * the licence key, the licence status the server last reported, and the licence's expiry date.
 */
public final class VentorLicensePreference {
    private static final String PREFERENCES_NAME = "ventor_license";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_LICENSE = "license";
    private static final String KEY_LICENSE_STATUS = "license_status";
    private static final String KEY_EXPIRE_DATE = "expire_date";

    private VentorLicensePreference() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Product id (the licence server's item id) of this app, 0 when not known yet.
     */
    public static int getProductId(Context context) {
        return preferences(context).getInt(KEY_PRODUCT_ID, 0);
    }

    public static void setProductId(Context context, int productId) {
        preferences(context).edit().putInt(KEY_PRODUCT_ID, productId).apply();
    }

    public static void resetProductId(Context context) {
        preferences(context).edit().remove(KEY_PRODUCT_ID).apply();
    }

    /**
     * The licence key entered on this device, or an empty string.
     */
    public static String getLicense(Context context) {
        return preferences(context).getString(KEY_LICENSE, "");
    }

    public static void setLicense(Context context, String license) {
        preferences(context).edit().putString(KEY_LICENSE, license).apply();
    }

    /**
     * Status the licence server last gave for the stored key (for example "valid"), or an empty
     * string.
     */
    public static String getLicenseStatus(Context context) {
        return preferences(context).getString(KEY_LICENSE_STATUS, "");
    }

    public static void setLicenseStatus(Context context, String status) {
        preferences(context).edit().putString(KEY_LICENSE_STATUS, status).apply();
    }

    /**
     * Expiry date of the licence as the server sent it, or an empty string.
     */
    public static String getExpireDate(Context context) {
        return preferences(context).getString(KEY_EXPIRE_DATE, "");
    }

    public static void setExpireDate(Context context, String expireDate) {
        preferences(context).edit().putString(KEY_EXPIRE_DATE, expireDate).apply();
    }

    /**
     * Forgets the licence key, its status and expiry. The product id is kept.
     */
    public static void resetLicense(Context context) {
        preferences(context).edit()
                .remove(KEY_LICENSE)
                .remove(KEY_LICENSE_STATUS)
                .remove(KEY_EXPIRE_DATE)
                .apply();
    }
}
