package com.bririzo.merp.util;

import com.bririzo.merp.BuildConfig;

/**
 * Questions about the flavor this build was made for.
 */
public final class BuildFlavorUtil {

    private static final String AMTECH_FLAVOR_PREFIX = "amtech";

    /**
     * True for the Amtech flavors, which show their own product rows (barcode set-up, state
     * marker, picking bin). Kotlin callers read it as a property.
     */
    public static final boolean isAmtech = BuildConfig.FLAVOR.toLowerCase().startsWith(AMTECH_FLAVOR_PREFIX);

    private BuildFlavorUtil() {
    }

    /**
     * Same as the {@link #isAmtech} field, for callers using the method form.
     */
    public static boolean isAmtech() {
        return isAmtech;
    }
}
