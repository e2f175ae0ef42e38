package com.bririzo.merp.emdk;

import android.os.Build;

import java.io.File;
import java.util.Locale;

/**
 * Tells whether the Zebra EMDK is on this device. The EMDK is not part of the app: Zebra devices
 * carry it as the system library {@code com.symbol.emdk}. The answer is worked out once per process.
 */
public final class MerpEMDKProvider {
    static final String EMDK_MANAGER_CLASS = "com.symbol.emdk.EMDKManager";
    static final String[] EMDK_LIBRARY_FILES = {
            "/system/framework/com.symbol.emdk.jar",
            "/system/framework/oat/com.symbol.emdk.jar"
    };

    private static volatile Boolean sSupported;

    private MerpEMDKProvider() {
    }

    /**
     * True only on a Zebra (or Symbol / Motorola Solutions) device whose system carries the EMDK
     * library.
     */
    public static boolean isEMDKSupported() {
        Boolean supported = sSupported;
        if (supported == null) {
            supported = isZebraDevice() && hasEmdkLibrary();
            sSupported = supported;
        }
        return supported;
    }

    private static boolean isZebraDevice() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        return manufacturer.contains("zebra") || manufacturer.contains("symbol")
                || manufacturer.contains("motorola solutions");
    }

    private static boolean hasEmdkLibrary() {
        for (String path : EMDK_LIBRARY_FILES) {
            if (new File(path).isFile()) {
                return true;
            }
        }
        try {
            Class.forName(EMDK_MANAGER_CLASS, false, MerpEMDKProvider.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
