package com.bririzo.merp.enterprise.edd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.enterprise.PolicyManager;
import com.bririzo.merp.enterprise.VentorLicensePreference;
import com.bririzo.merp.enterprise.edd.response.ActivateLicense;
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
 * The licence-key client (EddLicensingManager over VentorAppService) against the licence server
 * stand-in, which refuses everything: each refusal reaches the caller and nothing is stored as
 * licensed.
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
        assertEquals("", VentorLicensePreference.getLicense(mContext));
        assertEquals("", VentorLicensePreference.getLicenseStatus(mContext));
        assertTrue(ValueHelper.isEmpty(ErpPreference.getLicenseId(mContext)));
    }

    @Test
    public void activationStopsAtTheRefusedProductLookup() {
        mManager.activateSubscription("KEY-1234", mListener);
        TestSupport.waitFor("the refusal", () -> mFailure != null);

        assertEquals(mContext.getString(R.string.toast_not_valid_product), mFailure);
        assertEquals(0, VentorLicensePreference.getProductId(mContext));
        assertTrue(mServer.getCalls().get(0).contains("wp-json/ventorapp/v1/products"));
        assertNothingLicensed();
    }

    @Test
    public void activationWithKnownProductIsRefused() {
        VentorLicensePreference.setProductId(mContext, 77);
        mManager.activateSubscription("KEY-1234", mListener);
        TestSupport.waitFor("the refusal", () -> mFailure != null);

        assertEquals(mContext.getString(R.string.toast_license_refused_format, "missing"), mFailure);
        assertTrue(mServer.getCalls().get(0).contains("edd_action=activate_license"));
        assertNothingLicensed();
    }

    @Test
    public void checkAndDeactivationAreRefused() {
        VentorLicensePreference.setProductId(mContext, 77);
        final ActivateLicense[] check = new ActivateLicense[1];
        VentorAppService.shared().checkSubscriptionStatus(mManager.getDeviceIdentifier(), "KEY-1234",
                new EddLicensingManager.VentorAppServiceListener() {
                    @Override
                    public void success(ActivateLicense response) {
                        check[0] = response;
                    }

                    @Override
                    public void fail(String message) {
                    }
                });
        TestSupport.waitFor("the check", () -> check[0] != null);
        assertFalse(EddLicensingManager.storeLicenseState(mContext, "KEY-1234", check[0]));

        mManager.deactivateSubscription(mListener);
        assertEquals(mContext.getString(R.string.toast_no_license_stored), mFailure);
        assertEquals(1, mServer.getCalls().size());
        assertNothingLicensed();
    }
}
