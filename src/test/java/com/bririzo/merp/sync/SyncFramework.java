/*
 * Acts as the Android side of the sync tests: it registers contacts and calendar provider classes
 * under the system authorities and runs a requested sync the way the sync manager would.
 * runRequestedSync reads the pending request recorded by Robolectric's ContentResolver shadow and
 * clears it. It then finds the app's sync-adapter service for the authority from its meta-data,
 * binds it, and calls startSync through the hidden ISyncAdapter interface. A proxy ISyncContext
 * catches onFinished, and the caller waits on that flag. A sync must have been requested on the
 * mERP account before each run.
 */
package com.bririzo.merp.sync;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.deviceproviders.CalendarProviderStandIn;
import stubs.deviceproviders.ContactsProviderStandIn;

/**
 * Plays Android's part in the sync tests: the device's contacts and calendar providers (the
 * stand-ins in stubs/android-providers under their authorities) and the sync manager, which runs a
 * requested sync by binding the app's sync-adapter service declared for the authority, as the
 * system (uid 1000) does.
 */
public final class SyncFramework {
    /**
     * Must equal the accountType in the sync-adapter XML; it selects both the account and the
     * adapter service.
     */
    public static final String ACCOUNT_TYPE = "com.bririzo.merp.warehouse.lifetime";

    private SyncFramework() {
    }

    public static void installDeviceProviders() {
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
    }

    /**
     * Returns the first account of ACCOUNT_TYPE named mERP, or null when there is none.
     */
    public static Account account(Context context) {
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if ("mERP".equals(account.name)) {
                return account;
            }
        }
        return null;
    }

    /** The extras of the last sync requested for the authority on the app's account (fails if none). */
    public static Bundle requested(Context context, String authority) {
        Account account = account(context);
        assertTrue("no sync account", account != null);
        // Passing true creates the status entry if it is absent, so status is not null here.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, true);
        assertTrue("no sync requested for " + authority, status.syncRequests > 0);
        return status.syncExtras;
    }

    /** Runs the sync last requested for the authority, as the sync manager does, and waits for its end. */
    public static void runRequestedSync(Context context, String authority) throws Exception {
        // Extras are read before the request count is zeroed, so each request runs once and a
        // second run needs a new request.
        Bundle extras = requested(context, authority);
        Account account = account(context);
        ShadowContentResolver.getStatus(account, authority, true).syncRequests = 0;
        Object adapter = bindSyncAdapter(context, authority);
        // A negative syncable state means not yet known. As the sync manager does, an
        // initialize-only sync goes first so the adapter can set the state, which is then read
        // again below.
        if (ContentResolver.getIsSyncable(account, authority) < 0) {
            Bundle init = new Bundle();
            init.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, true);
            startSync(adapter, authority, account, init);
        }
        // Only a positive state starts the requested sync; zero or a state still negative means
        // nothing runs and the method returns without error.
        if (ContentResolver.getIsSyncable(account, authority) > 0) {
            startSync(adapter, authority, account, extras);
        }
    }

    /**
     * Finds the app's services answering the SyncAdapter action, parses each one's sync-adapter
     * meta-data, and binds the first whose contentAuthority and accountType match. Robolectric
     * creates the service and onBind is called directly; queryLocalInterface then yields the
     * in-process ISyncAdapter object, so calls on it run without IPC.
     */
    private static Object bindSyncAdapter(Context context, String authority) throws Exception {
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter");
            while (xml != null && xml.next() != XmlResourceParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlResourceParser.START_TAG && "sync-adapter".equals(xml.getName())
                        && authority.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority"))
                        && ACCOUNT_TYPE.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
                    Intent bind = new Intent(intent).setClassName(context, info.serviceInfo.name);
                    IBinder binder = Robolectric.buildService(type, bind).create().get().onBind(bind);
                    return binder.queryLocalInterface("android.content.ISyncAdapter");
                }
            }
        }
        throw new AssertionError("no sync adapter service for " + authority);
    }

    private static void startSync(Object adapter, String authority, Account account, Bundle extras) throws Exception {
        // ISyncContext is a hidden framework interface, so it is loaded by name and implemented
        // with a dynamic proxy that flags onFinished and answers every call with null.
        Class<?> contextType = Class.forName("android.content.ISyncContext");
        AtomicBoolean finished = new AtomicBoolean();
        Object syncContext = Proxy.newProxyInstance(contextType.getClassLoader(), new Class<?>[]{contextType},
                (proxy, method, args) -> {
                    if (method.getName().equals("onFinished")) {
                        finished.set(true);
                    }
                    return null;
                });
        Method start = adapter.getClass().getMethod("startSync", contextType, String.class, Account.class, Bundle.class);
        start.setAccessible(true);
        // The adapter sees the system uid as its caller during the call; the finally block
        // restores the test's own uid even if the call throws.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            start.invoke(adapter, syncContext, authority, account, extras);
        } finally {
            ShadowBinder.setCallingUid(Process.myUid());
        }
        // startSync can return before the work is done, so completion is taken only from
        // onFinished.
        waitFor("the " + authority + " sync", finished::get);
    }
}
