/*
 * Hands a server link to SwitchUserActivity as an ACTION_VIEW intent, checks that the launcher
 * finishes and forwards to DeepLinkActivity, then builds that screen from the forwarded intent.
 * Links to the logged-in server open ViewModelActivity for the record, or ClientActionActivity
 * when an action parameter names a menu. A link to another host finishes at once with a toast and
 * starts WarehouseHomeActivity. Model, record and action are read back from the started intent's
 * extras.
 */
package com.bririzo.merp.ui.login;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.WarehouseHomeActivity;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.ViewModelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * A server link (in the form the app's own share action writes) that Android hands to the launcher opens the record's form, runs a menu's
 * action on a record, or (another server) toasts and goes home.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        // The home screen the login opened is not under test here.
        shadowOf(TestSupport.logIn(mServer, "admin", "admin")).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /** Hands the link to the launcher as Android does and opens the screen the launcher starts. */
    private DeepLinkActivity openLink(String link) {
        // The record's id, view type and model travel in the fragment after '#', which Uri.parse
        // keeps.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        SwitchUserActivity launcher = Robolectric.buildActivity(SwitchUserActivity.class, view).setup().get();
        // Checked at once: the launcher forwards the link and finishes during its own setup.
        assertTrue(launcher.isFinishing());
        Intent forwarded = shadowOf(launcher).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), forwarded.getComponent().getClassName());
        return Robolectric.buildActivity(DeepLinkActivity.class, forwarded).setup().get();
    }

    private static Intent nextStarted() {
        // Read from the application rather than one activity, so it finds what DeepLinkActivity
        // started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void recordLinkOpensItsForm() {
        // db=merp sits in the query before '#'; the record's fields follow in the fragment.
        DeepLinkActivity screen = openLink(mServer.getUrl() + "/?db=merp&#id=10&view_type=form&model=res.partner");
        // Opening the form is not immediate, so the test polls until the screen finishes and only
        // then reads what it started.
        waitFor("the form", screen::isFinishing);

        Intent form = nextStarted();
        assertEquals(ViewModelActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("res.partner", form.getStringExtra("EXTRA_RESOURCE_MODEL"));
        // The id arrives as an ErpId; 10 is the link's id parameter.
        assertEquals(10L, ((ErpId) form.getSerializableExtra("EXTRA_MODEL_ID")).longValue());
        assertNotNull(form.getSerializableExtra("EXTRA_BUILDER"));
    }

    @Test
    public void webClientLinkOpensItsForm() {
        // The web client's address of a record: the fragment follows the path, with no query.
        DeepLinkActivity screen = openLink(mServer.getUrl() + "/web#id=10&view_type=form&model=res.partner");
        waitFor("the form", screen::isFinishing);

        Intent form = nextStarted();
        assertEquals(ViewModelActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("res.partner", form.getStringExtra("EXTRA_RESOURCE_MODEL"));
        assertEquals(10L, ((ErpId) form.getSerializableExtra("EXTRA_MODEL_ID")).longValue());
    }

    @Test
    public void menuActionLinkRunsTheActionOnTheRecord() {
        // Menu 23 (Sales / Customers) runs window action 109 on res.partner.
        DeepLinkActivity screen = openLink(mServer.getUrl() + "/?db=merp&#id=10&view_type=form&model=res.partner&action=23");
        waitFor("the action", screen::isFinishing);

        Intent opened = nextStarted();
        assertEquals(ClientActionActivity.class.getName(), opened.getComponent().getClassName());
        ErpAction action = (ErpAction) opened.getSerializableExtra("ClientActionActivity.EXTRA_ACTION");
        assertEquals("res.partner", action.getResourceModel());
        // The record id travels as the action's active id, not as a form id.
        assertEquals(10L, ((ErpId) opened.getSerializableExtra("ClientActionActivity.EXTRA_ACTIVE_ID")).longValue());
    }

    @Test
    public void linkToAnotherServerToastsAndGoesHome() {
        DeepLinkActivity screen = openLink("https://other.example/?db=merp&#id=10&view_type=form&model=res.partner");

        // No waitFor: for another host the screen has finished by the end of setup.
        assertTrue(screen.isFinishing());
        // The toast names only the host, other.example, taken from the link.
        assertEquals(screen.getString(R.string.toast_deeplink_another_server, "other.example"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(WarehouseHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
