package com.bririzo.merp.ui.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.licenceserver.LicenceServer;

/**
 * A licence activation link shows its code; the button only says that activation is not
 * implemented, and nothing is sent to the licence server.
 */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkActivationActivityTest {
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mLicenceServer = TestSupport.startLicenceServer();
    }

    @After
    public void tearDown() {
        mLicenceServer.stop();
    }

    @Test
    public void linkShowsCodeAndButtonActivatesNothing() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("merp://activate?code=ABCD-1234"));
        // Resolving through the package manager checks that the manifest's intent filter sends
        // this link to the activity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(DeeplinkActivationActivity.class.getName(), target.activityInfo.name);
        // Counted before the screen is built, so any call made while it is created or clicked
        // would change the count.
        int callsBefore = mLicenceServer.getCalls().size();

        DeeplinkActivationActivity screen = Robolectric.buildActivity(DeeplinkActivationActivity.class, link).setup().get();
        // The code shown is the value of the link's code query parameter.
        assertEquals("ABCD-1234", ((TextView) screen.findViewById(R.id.code_view)).getText().toString());
        assertTrue(screen.findViewById(R.id.btn_activate_license).isEnabled());
        screen.findViewById(R.id.btn_activate_license).performClick();

        assertEquals(screen.getString(R.string.toast_not_yet_implemented), ShadowToast.getTextOfLatestToast());
        assertEquals(callsBefore, mLicenceServer.getCalls().size());
    }

    @Test
    public void withoutLinkTheButtonIsOff() {
        DeeplinkActivationActivity screen = Robolectric.buildActivity(DeeplinkActivationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeeplinkActivationActivity.class)).setup().get();

        assertFalse(screen.findViewById(R.id.btn_activate_license).isEnabled());
    }
}
