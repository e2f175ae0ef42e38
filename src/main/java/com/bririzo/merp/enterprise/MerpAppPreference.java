package com.bririzo.merp.enterprise;

import android.content.Context;

import com.bririzo.merp.util.ErpPreference;

/**
 * Subscription state kept across the licensing schemes.
 */
public final class MerpAppPreference {

    private MerpAppPreference() {
    }

    /**
     * Forgets the subscription held by this device: the licence key with its status and expiry,
     * and the customer, licence and payment ids. Whether a trial was used is kept.
     */
    public static void resetSubscription(Context context) {
        VentorLicensePreference.resetLicense(context);
        ErpPreference.setCustomerId(context, "");
        ErpPreference.setLicenseId(context, "");
        ErpPreference.setPaymentId(context, "");
    }
}
