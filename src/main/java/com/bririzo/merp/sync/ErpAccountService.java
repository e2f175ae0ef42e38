/*
 * Creates the authenticator once in onCreate and returns its binder from every onBind. The service
 * lifecycle runs onCreate before any bind, so the binder is always ready.
 */
package com.bririzo.merp.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that exposes the account authenticator to the system
 */
public class ErpAccountService extends Service {

    private ErpAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new ErpAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
