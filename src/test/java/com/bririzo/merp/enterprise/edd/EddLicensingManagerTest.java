/*
 * Checks that the licence-key client refuses to deactivate when no key is stored. Each test starts
 * a local licence server and points the app's licence clients at it through TestSupport. It then
 * builds a fresh EddLicensingManager on the application context and initialises it, and the server
 * is stopped after each test. The listener only records a success flag or the failure message in
 * fields. assertNothingLicensed then checks that no success arrived and that the manager, both
 * licence preferences and the stored licence id show no licence.
 */
package com.bririzo.merp.enterprise.edd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.enterprise.PolicyManager;
import com.bririzo.merp.enterprise.VentorLicensePreference;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.licenceserver.LicenceServer;

/**
 * The licence-key client (EddLicensingManager) with no key stored: deactivation is refused before
 * any call and nothing is stored as licensed (activation is NewSettingsActivityTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class EddLicensingManagerTest {
    private LicenceServer mServer;
    private Context mContext;
    private EddLicensingManager mManager;
    private String mFailure;
    private boolean mSucceeded;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startLicenceServer();
        mContext = RuntimeEnvironment.getApplication();
        mManager = new EddLicensingManager();
        mManager.init(mContext);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * A field initialiser, so each test instance gets its own listener writing into that
     * instance's mSucceeded and mFailure.
     */
    private final PolicyManager.PolicyOperationListener mListener = new PolicyManager.PolicyOperationListener() {
        @Override
        public void success() {
            mSucceeded = true;
        }

        @Override
        public void fail(String message) {
            mFailure = message;
        }
    };

    private void assertNothingLicensed() {
        assertFalse(mSucceeded);
        assertFalse(mManager.isSubscriptionActivated());
        // The licence preferences are expected to return empty strings, not null, when nothing is
        // stored.
        assertEquals("", VentorLicensePreference.getLicense(mContext));
        assertEquals("", VentorLicensePreference.getLicenseStatus(mContext));
        assertTrue(ValueHelper.isEmpty(ErpPreference.getLicenseId(mContext)));
    }

    @Test
    public void deactivationWithNoStoredKeyIsRefusedWithoutACall() {
        mManager.deactivateSubscription(mListener);
        // Checked straight after the call without running the looper, so the refusal has to reach
        // fail() synchronously.
        assertEquals(mContext.getString(R.string.toast_no_license_stored), mFailure);
        // The server received no request at all: the refusal happens before any network call.
        assertTrue(mServer.getCalls().isEmpty());
        assertNothingLicensed();
    }
}
