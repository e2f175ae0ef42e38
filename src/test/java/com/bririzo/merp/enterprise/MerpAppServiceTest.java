package com.bririzo.merp.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bririzo.merp.TestSupport;
import com.bririzo.merp.enterprise.dto.response.BaseResponse;
import com.bririzo.merp.enterprise.dto.response.CheckLicenseResponse;
import com.bririzo.merp.enterprise.dto.response.CheckTrialResponse;
import com.bririzo.merp.enterprise.dto.response.CheckVersionResponse;
import com.bririzo.merp.enterprise.dto.response.DeactivateResponse;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.licenceserver.LicenceServer;

/**
 * The legacy licence client against the licence server stand-in: every call is refused, the
 * refusal reaches the listener, and nothing is stored as licensed.
 */
@RunWith(RobolectricTestRunner.class)
public class MerpAppServiceTest {
    private LicenceServer mServer;
    private final Map<String, BaseResponse<?>> mReplies = new ConcurrentHashMap<>();
    private final List<String> mFailed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startLicenceServer();
        MerpAppService.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private <T> MerpAppServiceListener<T> listener(final String call) {
        return new MerpAppServiceListener<T>() {
            @Override
            public void success(BaseResponse<T> response) {
                mReplies.put(call, response);
            }

            @Override
            public void fail() {
                mFailed.add(call);
            }
        };
    }

    @Test
    public void everyCallIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        MerpAppService service = MerpAppService.shared();
        service.checkSubscriptionStatus("secret", this.<CheckLicenseResponse>listener("check"));
        service.activateSubscription("secret", "device-1", "user@example.com", this.<CheckLicenseResponse>listener("activate"));
        service.deactivateSubscription("secret", this.<DeactivateResponse>listener("deactivate"));
        service.checkTrialStatus("secret", this.<CheckTrialResponse>listener("checkTrial"));
        service.activateTrial("secret", this.<CheckTrialResponse>listener("activateTrial"));
        service.checkForUpdates(context, this.<CheckVersionResponse>listener("update"));
        TestSupport.waitFor("the replies", () -> mReplies.size() + mFailed.size() == 6);

        assertTrue(mFailed.isEmpty());
        for (BaseResponse<?> reply : mReplies.values()) {
            assertEquals(0, reply.getStatus());
            assertTrue(reply.isError());
        }
        assertEquals("invalid", ((CheckLicenseResponse) mReplies.get("check").getResult()).getStatus());
        assertEquals("expired", ((CheckTrialResponse) mReplies.get("checkTrial").getResult()).getStatus());
        assertFalse(((CheckVersionResponse) mReplies.get("update").getResult()).isHaveUpdate());
        assertEquals(6, mServer.getCalls().size());
        assertEquals("", VentorLicensePreference.getLicense(context));
        assertTrue(ValueHelper.isEmpty(ErpPreference.getLicenseId(context)));
    }
}
