package com.bririzo.merp.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service the sync framework binds to run the calendar sync (ErpCalendarSyncAdapter).
 */
public class ErpCalendarSyncService extends Service {

    private static final Object sLock = new Object();
    private static ErpCalendarSyncAdapter sAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // One adapter per process, so a running sync is not started twice.
        synchronized (sLock) {
            if (sAdapter == null) {
                sAdapter = new ErpCalendarSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sAdapter.getSyncAdapterBinder();
    }
}
