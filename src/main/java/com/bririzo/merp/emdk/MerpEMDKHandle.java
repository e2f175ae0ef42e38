package com.bririzo.merp.emdk;

import android.app.Application;
import android.content.Intent;

import com.bririzo.merp.util.ForegroundActivityTracker;
import com.bririzo.merp.util.Logger;

/**
 * Makes sure the hardware scanner of a Zebra device is on for the screen that created it. It talks
 * to DataWedge, the scan service of Zebra devices, through its intent interface: creating the
 * handle enables and resumes the scanner input. {@link #destroy()} lets the handle go without
 * suspending the scanner, since the app's other screens read scans too. On devices without the
 * EMDK it does nothing.
 */
public class MerpEMDKHandle {
    private static final String TAG = "MerpEMDKHandle";
    static final String DATAWEDGE_PACKAGE = "com.symbol.datawedge";
    static final String ACTION_DATAWEDGE = "com.symbol.datawedge.api.ACTION";
    static final String EXTRA_SCANNER_INPUT_PLUGIN = "com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN";
    static final String ENABLE_PLUGIN = "ENABLE_PLUGIN";
    static final String RESUME_PLUGIN = "RESUME_PLUGIN";

    private final Application mApplication;
    private boolean mActive;

    public MerpEMDKHandle() {
        mApplication = ForegroundActivityTracker.INSTANCE.getApplication();
        if (mApplication != null && MerpEMDKProvider.isEMDKSupported()) {
            send(ENABLE_PLUGIN);
            send(RESUME_PLUGIN);
            mActive = true;
        }
    }

    /**
     * True between creation and {@link #destroy()} on an EMDK device.
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * Lets the handle go. A second call does nothing.
     */
    public void destroy() {
        mActive = false;
    }

    private void send(String command) {
        Intent intent = new Intent(ACTION_DATAWEDGE);
        intent.setPackage(DATAWEDGE_PACKAGE);
        intent.putExtra(EXTRA_SCANNER_INPUT_PLUGIN, command);
        try {
            mApplication.sendBroadcast(intent);
        } catch (RuntimeException e) {
            Logger.e(TAG, "DataWedge command " + command + " failed", e);
        }
    }
}
