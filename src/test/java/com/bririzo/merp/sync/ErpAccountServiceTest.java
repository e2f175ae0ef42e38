package com.bririzo.merp.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * S11: the authenticator Android binds for the sync account's type, through the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class ErpAccountServiceTest {

    @Test
    public void manifestServesTheAuthenticatorOfTheSyncAccountType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("android.accounts.AccountAuthenticator").setPackage(context.getPackageName());
        List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
        assertEquals(1, services.size());

        XmlResourceParser xml = services.get(0).serviceInfo.loadXmlMetaData(pm, "android.accounts.AccountAuthenticator");
        while (xml.next() != XmlResourceParser.START_TAG) {
            // up to the root element
        }
        assertEquals(SyncFramework.ACCOUNT_TYPE, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));

        Intent bind = new Intent(intent).setClassName(context, services.get(0).serviceInfo.name);
        IBinder binder = Robolectric.buildService(ErpAccountService.class, bind).create().get().onBind(bind);
        assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
    }
}
