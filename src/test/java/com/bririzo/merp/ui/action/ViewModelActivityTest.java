package com.bririzo.merp.ui.action;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.util.LoadHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * E5: a record opened in its form (the Customers menu with a record, as a link opens it), then the
 * next record.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewModelActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private SwitchUserActivity mLauncher;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        mLauncher = TestSupport.logIn(mServer, "admin", "admin");
        shadowOf(mLauncher).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void recordFormShowsValuesAndStepsToNext() {
        Activity screen = FormTestSupport.openMenuRecord(mLauncher, 23, 11, "Deco Addict");
        assertTrue(FormTestSupport.texts(screen.getWindow().getDecorView()).contains("Pleasant Hill"));

        screen.findViewById(R.id.btn_next_item).performClick();
        waitFor("the next record", () -> FormTestSupport.texts(screen.getWindow().getDecorView()).contains("Gemini Furniture"));
        TextView label = screen.findViewById(R.id.label_records_count);
        assertTrue(label.getText().toString(), label.getText().toString().startsWith("3"));
    }
}
