/*
 * Drives the launcher's login form under Robolectric. Each test starts the ERP and licence
 * servers, opens SwitchUserActivity as the launcher intent does, and stops both servers
 * afterwards. fillForm points the form at the server, waits for the database list and presses
 * login with the given credentials. The tests check what a successful login, a refused login and
 * an empty login leave in the stored account, the session and the form.
 */
package com.bririzo.merp.ui.login;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.ui.WarehouseHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The launcher's login form against the ERP server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private SwitchUserActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so the form is laid out and clickable when each
        // test begins.
        mActivity = Robolectric.buildActivity(SwitchUserActivity.class, launcher).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    private void fillForm(String login, String password) {
        ((EditText) mActivity.findViewById(R.id.server_url)).setText(mServer.getUrl());
        mActivity.findViewById(R.id.btn_load_databases).performClick();
        Spinner databases = mActivity.findViewById(R.id.database);
        // Login is pressed only after the spinner has entries, because the list arrives some time
        // after the click and an empty spinner offers no database to log in to.
        waitFor("the database list", () -> databases.getCount() > 0);
        ((EditText) mActivity.findViewById(R.id.login)).setText(login);
        ((EditText) mActivity.findViewById(R.id.password)).setText(password);
        // fillForm does not wait for the outcome; each caller waits for, or checks, the result it
        // expects.
        mActivity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void logInStoresAccountAndOpensHome() {
        // TestSupport.logIn replaces mActivity with the screen it logged in through, so the
        // started home intent is read from that screen and not from the one setUp built.
        mActivity = TestSupport.logIn(mServer, "admin", "admin");

        Intent home = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WarehouseHomeActivity.class.getName(), home.getComponent().getClassName());
        UserAccountEntity account = UserService.getUserAccount(mActivity);
        assertNotNull(account);
        assertEquals("admin", account.getUserName());
        assertTrue(ErpService.getInstance().getSession().getUserId() > 0);
    }

    @Test
    public void wrongPasswordKeepsFormAndStoresNothing() {
        fillForm("admin", "wrong");
        // Both conditions must hold: a re-enabled button alone does not show that a failure was
        // reported, and a toast alone does not show that the form is usable again.
        waitFor("the failure", () -> mActivity.findViewById(R.id.btn_login).isEnabled()
                && ShadowToast.getLatestToast() != null);

        assertTrue(!mActivity.isFinishing());
        assertNull(UserService.getUserAccount(mActivity));
        // A refused login clears the password field but leaves the screen open and stores no
        // account.
        assertEquals("", ((EditText) mActivity.findViewById(R.id.password)).getText().toString());
    }

    @Test
    public void emptyLoginShowsFieldError() {
        // The field error is asserted with no wait, so it must be set during the click itself.
        fillForm("", "admin");

        assertNotNull(((EditText) mActivity.findViewById(R.id.login)).getError());
        assertTrue(!mActivity.isFinishing());
    }
}
