package com.bririzo.merp.ui.warehouse;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * W12: the RFID tile on a device without a reader (Zebra SDK and Newland module stand-ins).
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessingRFIDActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        TestSupport.logIn(mServer, "admin", "admin");
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    private void reportsNoReader() {
        ActivityController<ProcessingRFIDActivity> controller = Robolectric.buildActivity(ProcessingRFIDActivity.class).setup();
        ProcessingRFIDActivity activity = controller.get();
        waitFor("the reader search", () -> true);

        assertEquals(activity.getString(R.string.rfid_reader_not_connected),
                ((TextView) activity.findViewById(R.id.rfid_status)).getText().toString());
        activity.findViewById(R.id.btn_rfid_inventory).performClick();
        assertEquals(activity.getString(R.string.rfid_reader_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.rfid_tag_count_format, 0),
                ((TextView) activity.findViewById(R.id.rfid_count)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void zebraDeviceWithoutReader() {
        reportsNoReader();
    }

    @Test
    public void newlandDeviceWithoutModule() {
        ShadowBuild.setManufacturer("Newland");
        reportsNoReader();
    }
}
