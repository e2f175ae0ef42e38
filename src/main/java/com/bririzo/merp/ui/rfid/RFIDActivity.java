/*
 * Screen that drives an RFID reader through an RFIDHandler. It creates the handler on startup,
 * forwards pause, resume and destroy to it, and shows the status strings the handler returns. Four
 * buttons read the configuration, set the lowest or highest power, or restore defaults. The
 * handler calls back on trigger presses to start or stop inventory and on connection to show the
 * configuration.
 */
package com.bririzo.merp.ui.rfid;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.zebra.rfid.api3.TagData;

import java.util.List;

public class RFIDActivity  extends ErpBaseActivity implements RFIDHandler.ResponseHandlerInterface {


    RFIDHandler rfidHandler;
    private TextView testStatus;
    private TextView textrfid;
    public TextView statusTextViewRFID = null;
    public static final String TAG = "RFID_SAMPLE";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rfid);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Initialize the UI Elements
        statusTextViewRFID = findViewById(R.id.textStatus);
        textrfid = findViewById(R.id.textViewdata);
        testStatus = findViewById(R.id.testStatus);

        //Initialize the RFID SDK
        rfidHandler = new RFIDHandler();
        // The application context is passed along with this activity, which receives the trigger,
        // connection and tag callbacks.
        rfidHandler.onCreate(this.getApplicationContext(), this);
        Button configbutton = findViewById(R.id.button_config);
        configbutton.setOnClickListener((view) -> {
            String status = rfidHandler.getConfig();
            testStatus.setText(status);
        });
        Button lowestPowerButton = findViewById(R.id.button);
        lowestPowerButton.setOnClickListener((view) -> {
            String status = rfidHandler.setLowestPower();
            testStatus.setText(status);
        });

        Button highestPowerButton = findViewById(R.id.button2);
        highestPowerButton.setOnClickListener((view) -> {
            String status = rfidHandler.setHighestPower();
            testStatus.setText(status);
        });

        Button defaultsbutton = findViewById(R.id.button3);
        defaultsbutton.setOnClickListener((view) -> {
            String status = rfidHandler.restoreDefaults();
            testStatus.setText(status);
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        rfidHandler.onPause();
    }



    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The handler's resume status is shown each time the activity returns to the foreground,
        // including right after onCreate.
        String status = rfidHandler.onResume();
        statusTextViewRFID.setText(status);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        rfidHandler.onDestroy();
    }


    @Override
    public void handleTriggerPress(boolean pressed) {
        if (pressed) {
            // Callbacks may arrive off the UI thread, so the text view is cleared through
            // runOnUiThread before a new inventory starts.
            runOnUiThread(()->textrfid.setText(""));
            rfidHandler.performInventory();
        } else rfidHandler.stopInventory();
    }

    @Override
    public void connected() {
        // This shows the same status text as the config button, posted to the UI thread because
        // the handler makes this callback.
        runOnUiThread(()->testStatus.setText(rfidHandler.getConfig()));
    }

    @Override
    public void handleTagdata(List<TagData> tagData) {

    }

    @Override
    public void handleTagRelativeDistance(short v) {

    }
}
