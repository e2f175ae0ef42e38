/*
 * Handles a broadcast by requesting an account sync for the calendar authority, but only when the
 * network is available; otherwise it only logs. The sync request runs on a new thread, so
 * onReceive returns without waiting for it.
 */
package com.bririzo.merp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bririzo.merp.util.LoadHelper;

/**
 * Class to handle auto sync calendar
 */
public class AutoSyncAlarmReceiver extends BroadcastReceiver{
    final String LOG_TAG = "AutoSyncAlarmReceiver";

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        Log.d(LOG_TAG, "started calendar synchronization");
        if (LoadHelper.isNetworkAvailable(ctx)) {
            new Thread(new Runnable() {
                public void run() {
                    SyncUtil.requestAccountSync(ctx, "com.android.calendar");
                }
            }).start();
        } else {
            Log.d(LOG_TAG, "Calendar synchronization failed, no internet connection");
        }
    }
}
