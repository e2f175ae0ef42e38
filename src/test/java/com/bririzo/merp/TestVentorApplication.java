package com.bririzo.merp;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.ui.saas.remote.SaasService;
import com.bririzo.merp.ui.warehouse.util.FieldsProvider;
import com.bririzo.merp.util.CacheDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;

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
        // Each test is a fresh process: Robolectric keeps the classes (and their statics) between
        // tests, so the app's process-wide singletons are dropped here, as a new process has none.
        OpenHelperManager.getHelper(this, DatabaseHelper.class).close();
        OpenHelperManager.setHelper(null);
        CacheDataHelper.getInstance().clear();
        try {
            Field saas = SaasService.class.getDeclaredField("INSTANCE");
            saas.setAccessible(true);
            saas.set(null, null);
            // The server fields that an earlier test's server (another version) had.
            Field fields = FieldsProvider.class.getDeclaredField("sInstance");
            fields.setAccessible(true);
            fields.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
