/*
 * Checks that RFIDActivity, built with no reader available, reports that none was found and that
 * each of its four action buttons then reports that it is not connected.
 */
package com.bririzo.merp.ui.rfid;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.bririzo.merp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Zebra reader test screen on a device without a reader.
 */
@RunWith(RobolectricTestRunner.class)
public class RFIDActivityTest {

    @Test
    public void reportsNoReader() {
        RFIDActivity activity = Robolectric.buildActivity(RFIDActivity.class).setup().get();

        assertEquals("No reader found", ((TextView) activity.findViewById(R.id.textStatus)).getText().toString());
        // Each click is checked straight after it is made, so every button must set the status on
        // its own.
        for (int button : new int[]{R.id.button_config, R.id.button, R.id.button2, R.id.button3}) {
            activity.findViewById(button).performClick();
            assertEquals("Not connected", ((TextView) activity.findViewById(R.id.testStatus)).getText().toString());
        }
    }
}
