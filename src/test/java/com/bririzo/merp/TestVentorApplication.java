package com.bririzo.merp;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.bririzo.merp.orm.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * The application Robolectric creates for the tests (its naming convention picks this class): it
 * plays Android's part of installing the manifest's content providers (Firebase, WorkManager,
 * lifecycle) before the application's onCreate, which Robolectric leaves out. Robolectric keeps
 * static fields from one test to the next while each test gets a fresh data directory, so the
 * database helper of the previous test is closed first and this test opens its own database.
 */
public class TestVentorApplication extends VentorApplication {

    @Override
    public void onCreate() {
        OpenHelperManager.getHelper(this, DatabaseHelper.class).close();
        OpenHelperManager.setHelper(null);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    ContentProvider instance = (ContentProvider) Class.forName(provider.name)
                            .getDeclaredConstructor().newInstance();
                    instance.attachInfo(this, provider);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
