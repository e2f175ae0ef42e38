package com.bririzo.merp.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service the sync framework binds to run the contacts sync (ErpContactsSyncAdapter).
 */
public class ErpContactsSyncService extends Service {

    private static final Object sLock = new Object();
    private static ErpContactsSyncAdapter sAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // One adapter per process, so a running sync is not started twice.
        synchronized (sLock) {
            if (sAdapter == null) {
                sAdapter = new ErpContactsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sAdapter.getSyncAdapterBinder();
    }
}
