package com.bririzo.merp.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service the sync framework binds to run the calendar sync (ErpCalendarSyncAdapter).
 */
public class ErpCalendarSyncService extends Service {

    private ErpCalendarSyncAdapter mAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The system keeps one bound instance, so one adapter serves every sync it starts.
        mAdapter = new ErpCalendarSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAdapter.getSyncAdapterBinder();
    }
}
