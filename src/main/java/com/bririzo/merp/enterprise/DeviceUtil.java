package com.bririzo.merp.enterprise;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import com.bririzo.merp.emdk.MerpEMDKProvider;

import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the device the app runs on: a per-install device id, the hardware serial where the
 * system lets the app read it, device and identifier summaries for feedback mails, and whether a
 * hardware barcode scanner is built in.
 */
public final class DeviceUtil {
    private static final String PREFS_NAME = "com.bririzo.merp.enterprise.DeviceUtil";
    private static final String KEY_DEVICE_ID = "DEVICE_ID";

    /**
     * Makers whose Android handhelds come with a built-in barcode scanner.
     */
    private static final String[] SCANNER_MANUFACTURERS = {
            "zebra", "motorola solutions", "symbol", "honeywell", "datalogic", "newland",
            "urovo", "point mobile", "unitech", "chainway", "m3 mobile", "cipherlab", "bluebird"
    };

    private DeviceUtil() {
    }

    /**
     * A random id made on the first call and kept in the app's private storage: the same for
     * every call until the app is uninstalled or its data cleared.
     */
    public static synchronized String generateDeviceId(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    /**
     * The hardware serial, or null when the system does not give it to this app (from Android 10
     * on only privileged apps may read it).
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("deprecation")
    public static String getSerial(Context context) {
        String serial;
        try {
            serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            return null;
        }
        if (serial == null || serial.isEmpty() || Build.UNKNOWN.equalsIgnoreCase(serial)) {
            return null;
        }
        return serial;
    }

    /**
     * Maker, model, Android version and screen, one per line.
     */
    public static String getDeviceInfo(Context context) {
        StringBuilder info = new StringBuilder();
        info.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(")\n");
        info.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            info.append("Screen: ").append(metrics.widthPixels).append('x').append(metrics.heightPixels)
                    .append(", ").append(metrics.densityDpi).append(" dpi\n");
        }
        info.append("Locale: ").append(Locale.getDefault());
        return info.toString();
    }

    /**
     * The per-install device id and the hardware serial (when readable), one per line.
     */
    public static String getIdentifierInfo(Context context) {
        StringBuilder info = new StringBuilder();
        if (context != null) {
            info.append("Device ID: ").append(generateDeviceId(context)).append('\n');
        }
        String serial = getSerial(context);
        info.append("Serial: ").append(serial == null ? "not available" : serial);
        return info.toString();
    }

    /**
     * True on devices with a built-in barcode scanner: a Zebra device with the EMDK, a Newland
     * scanner, or a handheld of a maker that builds scanners in.
     */
    public static boolean isHaveScanner(Context context) {
        if (MerpEMDKProvider.isEMDKSupported() || isN2ScannerEnabled()) {
            return true;
        }
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        for (String maker : SCANNER_MANUFACTURERS) {
            if (manufacturer.contains(maker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True on Newland handhelds, whose built-in scan engine delivers scans to the focused field.
     */
    public static boolean isN2ScannerEnabled() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
        return manufacturer.contains("newland") || brand.contains("newland");
    }
}
