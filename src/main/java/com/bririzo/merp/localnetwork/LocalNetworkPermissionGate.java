package com.bririzo.merp.localnetwork;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Locale;

/**
 * Asks for the local network permission before the app talks to a server on the local network.
 * Newer Android versions guard access to local addresses with a runtime permission; on those, a
 * server URL whose host is a private or link-local address, or a {@code .local} name,
 * needs the permission granted first. Other servers, and devices whose Android has no such
 * permission, pass straight through.
 * <p>
 * Create it while the activity is being constructed (a field initializer): it registers its
 * permission request with the activity.
 */
public class LocalNetworkPermissionGate {

    /**
     * Runtime permission that guards local network access on the Android versions that have it.
     */
    static final String PERMISSION_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK";

    private final ComponentActivity mActivity;
    private final ActivityResultLauncher<String> mPermissionLauncher;

    private Runnable mPendingGranted;
    private Runnable mPendingDenied;

    public LocalNetworkPermissionGate(ComponentActivity activity) {
        mActivity = activity;
        mPermissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    }

    /**
     * Runs onGranted when the server at url may be reached, after asking the user when needed;
     * runs onDenied when the user refuses.
     */
    public void withAccess(String url, Runnable onGranted, Runnable onDenied) {
        if (!isLocalAddress(url) || !isPermissionDefined() || isGranted()) {
            onGranted.run();
            return;
        }
        // A request already on screen keeps its callbacks and gains the new ones; its answer serves both callers.
        boolean requestShowing = mPendingGranted != null || mPendingDenied != null;
        mPendingGranted = chain(mPendingGranted, onGranted);
        mPendingDenied = chain(mPendingDenied, onDenied);
        if (!requestShowing) {
            mPermissionLauncher.launch(PERMISSION_LOCAL_NETWORK);
        }
    }

    private static Runnable chain(Runnable first, Runnable second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return () -> {
            first.run();
            second.run();
        };
    }

    private void onPermissionResult(Boolean granted) {
        Runnable onGranted = mPendingGranted;
        Runnable onDenied = mPendingDenied;
        mPendingGranted = null;
        mPendingDenied = null;
        if (Boolean.TRUE.equals(granted)) {
            if (onGranted != null) {
                onGranted.run();
            }
        } else if (onDenied != null) {
            onDenied.run();
        }
    }

    private boolean isGranted() {
        return ContextCompat.checkSelfPermission(mActivity, PERMISSION_LOCAL_NETWORK) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when this device's Android knows the local network permission.
     */
    private boolean isPermissionDefined() {
        if (Build.VERSION.SDK_INT < 36) {
            return false;
        }
        try {
            mActivity.getPackageManager().getPermissionInfo(PERMISSION_LOCAL_NETWORK, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the URL's host is a literal local address or a multicast-DNS name. Host names are
     * not resolved here (this runs on the main thread).
     */
    static boolean isLocalAddress(String url) {
        if (url == null) {
            return false;
        }
        String host;
        try {
            String withScheme = url.contains("://") ? url : "http://" + url;
            host = Uri.parse(withScheme).getHost();
        } catch (RuntimeException e) {
            return false;
        }
        if (host == null || host.isEmpty()) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (host.endsWith(".local")) {
            return true;
        }
        if (host.contains(":")) {
            return isLocalIpv6(host);
        }
        int[] octets = parseIpv4(host);
        if (octets == null) {
            return false;
        }
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168)
                || (octets[0] == 169 && octets[1] == 254);
    }

    private static boolean isLocalIpv6(String host) {
        // Link-local (fe80::/10) and unique local (fc00::/7) addresses.
        return host.startsWith("fe8") || host.startsWith("fe9") || host.startsWith("fea") || host.startsWith("feb")
                || host.startsWith("fc") || host.startsWith("fd");
    }

    private static int[] parseIpv4(String host) {
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            return null;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                octets[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            if (octets[i] < 0 || octets[i] > 255) {
                return null;
            }
        }
        return octets;
    }
}
