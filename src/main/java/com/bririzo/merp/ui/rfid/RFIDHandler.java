/*
 * Runs a Zebra RFID reader for one screen. onCreate builds the SDK reader list and picks a reader
 * in one background task, then connects it in a second task that calls connected() on success.
 * onResume connects again, onPause disconnects, and onDestroy also drops the reader and disposes
 * the list. Most methods synchronize on the handler because they share mReader and mReaders across
 * these tasks and SDK callbacks. Every setting is read and written on antenna 1, and reads and
 * trigger events reach the screen through EventHandler, which is added on connect and removed on
 * disconnect.
 */
package com.bririzo.merp.ui.rfid;

import android.content.Context;
import android.os.AsyncTask;

import com.bririzo.merp.util.Logger;
import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.BEEPER_VOLUME;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.OperationFailureException;
import com.zebra.rfid.api3.RFIDReader;
import com.zebra.rfid.api3.ReaderDevice;
import com.zebra.rfid.api3.Readers;
import com.zebra.rfid.api3.RfidEventsListener;
import com.zebra.rfid.api3.RfidReadEvents;
import com.zebra.rfid.api3.RfidStatusEvents;
import com.zebra.rfid.api3.SESSION;
import com.zebra.rfid.api3.SL_FLAG;
import com.zebra.rfid.api3.START_TRIGGER_TYPE;
import com.zebra.rfid.api3.STATUS_EVENT_TYPE;
import com.zebra.rfid.api3.STOP_TRIGGER_TYPE;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TriggerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives a Zebra RFID reader for the RFID test screen ({@link RFIDActivity}): finds and connects
 * the reader, sets it up for trigger-driven inventory, reports reads and trigger presses, and
 * offers the test settings (lowest / highest transmit power, defaults). The methods that answer a
 * String return a status text to show.
 */
public class RFIDHandler implements Readers.RFIDReaderEventHandler {

    private static final String TAG = "RFIDHandler";
    /**
     * The largest number of tags fetched with getReadTags on each read notification.
     */
    private static final int READ_BATCH_SIZE = 100;

    private Context mContext;
    private ResponseHandlerInterface mResponseHandler;
    private Readers mReaders;
    private RFIDReader mReader;
    /**
     * A single listener instance, so the object added in configureReader is the same one that
     * disconnect removes.
     */
    private final EventHandler mEventHandler = new EventHandler();

    /**
     * Sets up the SDK and starts looking for a reader in the background.
     */
    public void onCreate(Context context, ResponseHandlerInterface responseHandler) {
        mContext = context;
        mResponseHandler = responseHandler;
        // The SDK setup and reader search run off the main thread; an onResume before they finish
        // finds mReader null and gets "No reader found".
        new CreateInstanceTask().execute();
    }

    /**
     * Connects the reader if there is one.
     *
     * @return the connection status
     */
    public String onResume() {
        return connect();
    }

    public void onPause() {
        disconnect();
    }

    public void onDestroy() {
        // Disconnect runs first, while mReader is still set, so the listener is removed; clearing
        // mReader afterwards makes later calls answer "Not connected" or "No reader found".
        disconnect();
        synchronized (this) {
            mReader = null;
            Readers.deattach(this);
            if (mReaders != null) {
                mReaders.Dispose();
                mReaders = null;
            }
        }
    }

    /**
     * @return the transmit power and RF mode of the first antenna, and its session
     */
    public synchronized String getConfig() {
        if (!isReaderConnected()) {
            return "Not connected";
        }
        try {
            // Index 1 is the first antenna.
            Antennas.AntennaRfConfig config = mReader.Config.Antennas.getAntennaRfConfig(1);
            Antennas.SingulationControl control = mReader.Config.Antennas.getSingulationControl(1);
            return "Antenna power " + config.getTransmitPowerIndex()
                    + "\nRF mode " + config.getrfModeTableIndex()
                    + "\nSession " + control.getSession();
        } catch (InvalidUsageException | OperationFailureException e) {
            return "Failed to read the configuration: " + vendorMessage(e);
        }
    }

    /**
     * Sets the lowest transmit power.
     */
    public synchronized String setLowestPower() {
        if (!isReaderConnected()) {
            return "Not connected";
        }
        // Index 0 is the first entry of the reader's transmit power table.
        return setAntennaPower(0);
    }

    /**
     * Sets the highest transmit power.
     */
    public synchronized String setHighestPower() {
        if (!isReaderConnected()) {
            return "Not connected";
        }
        return setAntennaPower(maxPowerIndex());
    }

    /**
     * Restores the default setup: highest power, first RF mode, session S0 on target A.
     */
    public synchronized String restoreDefaults() {
        if (!isReaderConnected()) {
            return "Not connected";
        }
        try {
            Antennas.AntennaRfConfig config = mReader.Config.Antennas.getAntennaRfConfig(1);
            // With a power table of 271 levels, maxPowerIndex gives 270.
            config.setTransmitPowerIndex(maxPowerIndex());
            config.setrfModeTableIndex(0);
            // The RF config is written before the singulation control, so a failure here leaves
            // the session untouched and returns the failure text.
            mReader.Config.Antennas.setAntennaRfConfig(1, config);

            Antennas.SingulationControl control = mReader.Config.Antennas.getSingulationControl(1);
            control.setSession(SESSION.SESSION_S0);
            control.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
            control.Action.setSLFlag(SL_FLAG.SL_ALL);
            mReader.Config.Antennas.setSingulationControl(1, control);
            return "Default settings applied";
        } catch (InvalidUsageException | OperationFailureException e) {
            return "Failed to apply the defaults: " + vendorMessage(e);
        }
    }

    public synchronized void performInventory() {
        if (!isReaderConnected()) return;
        try {
            // Inventory starts at once because configureReader set an immediate start trigger;
            // failures are only logged.
            mReader.Actions.Inventory.perform();
        } catch (InvalidUsageException | OperationFailureException e) {
            Logger.e(TAG, "performInventory " + vendorMessage(e), e);
        }
    }

    public synchronized void stopInventory() {
        if (!isReaderConnected()) return;
        try {
            mReader.Actions.Inventory.stop();
        } catch (InvalidUsageException | OperationFailureException e) {
            Logger.e(TAG, "stopInventory " + vendorMessage(e), e);
        }
    }

    @Override
    public void RFIDReaderAppeared(ReaderDevice readerDevice) {
        Logger.d(TAG, "RFIDReaderAppeared " + readerDevice.getName());
        // The task searches for a reader when none is held yet, then connects.
        new ConnectionTask().execute();
    }

    @Override
    public void RFIDReaderDisappeared(ReaderDevice readerDevice) {
        Logger.d(TAG, "RFIDReaderDisappeared " + readerDevice.getName());
        // The disappeared device is matched to the held reader by name. The reader is kept after
        // disconnect, so a later connect can reuse it.
        if (mReader != null && readerDevice.getName().equals(mReader.getHostName())) {
            disconnect();
        }
    }

    private boolean isReaderConnected() {
        // Both checks are needed: mReader stays set after onPause or a failed connect while not
        // being connected.
        return mReader != null && mReader.isConnected();
    }

    /**
     * Only called from synchronized methods after the connection check. The config is read,
     * changed and written back, so the RF mode stays as it was.
     */
    private String setAntennaPower(int powerIndex) {
        try {
            Antennas.AntennaRfConfig config = mReader.Config.Antennas.getAntennaRfConfig(1);
            config.setTransmitPowerIndex(powerIndex);
            mReader.Config.Antennas.setAntennaRfConfig(1, config);
            return "Antenna power set to " + powerIndex;
        } catch (InvalidUsageException | OperationFailureException e) {
            return "Failed to set the antenna power: " + vendorMessage(e);
        }
    }

    private int maxPowerIndex() {
        int[] levels = mReader.ReaderCapabilities.getTransmitPowerLevelValues();
        // The power table is indexed from 0, so the last index is length - 1; an empty table gives
        // 0.
        return levels.length > 0 ? levels.length - 1 : 0;
    }

    /**
     * Both SDK exception types carry a vendor message; any other exception falls back to
     * getMessage.
     */
    private static String vendorMessage(Exception e) {
        if (e instanceof InvalidUsageException) {
            return ((InvalidUsageException) e).getVendorMessage();
        }
        if (e instanceof OperationFailureException) {
            return ((OperationFailureException) e).getVendorMessage();
        }
        return e.getMessage();
    }

    /**
     * Picks the reader: the only one found, or none.
     */
    private synchronized void findReader() {
        // mReaders is null before CreateInstanceTask has run and after onDestroy.
        if (mReaders == null) return;
        try {
            // Registers this handler for the appeared and disappeared callbacks; this runs on
            // every search.
            Readers.attach(this);
            ArrayList<ReaderDevice> devices = mReaders.GetAvailableRFIDReaderList();
            if (devices != null && !devices.isEmpty()) {
                // With several readers, the first in the list is taken; an empty list leaves
                // mReader as it was.
                mReader = devices.get(0).getRFIDReader();
            }
        } catch (InvalidUsageException e) {
            Logger.e(TAG, "findReader " + e.getVendorMessage(), e);
        }
    }

    private synchronized String connect() {
        if (mReader == null) {
            return "No reader found";
        }
        try {
            // An already connected reader skips connect and configureReader, so the listener is
            // not added twice.
            if (!mReader.isConnected()) {
                mReader.connect();
                // Configuration needs a live connection; if it throws, the caller gets the
                // "Connection failed" text.
                configureReader();
                return "Connected " + mReader.getHostName();
            }
            return "Connected " + mReader.getHostName();
        } catch (InvalidUsageException | OperationFailureException e) {
            return "Connection failed " + vendorMessage(e);
        }
    }

    /**
     * Inventory runs while the trigger is held: starts and stops are immediate, trigger presses
     * arrive as status events and reads as read events.
     */
    private void configureReader() throws InvalidUsageException, OperationFailureException {
        // TriggerInfo only supplies the start and stop trigger objects that are set below.
        TriggerInfo triggerInfo = new TriggerInfo();
        triggerInfo.StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE);
        triggerInfo.StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE);
        mReader.Events.addEventsListener(mEventHandler);
        // Handheld events make trigger presses arrive as status events; with tag read events on
        // and batch mode off, reads come through eventReadNotify.
        mReader.Events.setHandheldEvent(true);
        mReader.Events.setTagReadEvent(true);
        mReader.Events.setBatchModeEvent(false);
        mReader.Config.setStartTrigger(triggerInfo.StartTrigger);
        mReader.Config.setStopTrigger(triggerInfo.StopTrigger);
        mReader.Config.setBeeperVolume(BEEPER_VOLUME.HIGH_BEEP);
    }

    private synchronized void disconnect() {
        if (mReader == null) return;
        try {
            // The listener is removed before disconnecting; mReader is not cleared, so onResume
            // can connect the same reader again.
            mReader.Events.removeEventsListener(mEventHandler);
            mReader.disconnect();
        } catch (InvalidUsageException | OperationFailureException e) {
            Logger.e(TAG, "disconnect " + vendorMessage(e), e);
        }
    }

    /**
     * What the RFID screen hears from the handler; calls may come off the main thread.
     */
    public interface ResponseHandlerInterface {
        void handleTriggerPress(boolean pressed);

        void connected();

        void handleTagdata(List<TagData> tagData);

        void handleTagRelativeDistance(short distance);
    }

    private class EventHandler implements RfidEventsListener {
        @Override
        public void eventReadNotify(RfidReadEvents rfidReadEvents) {
            // A local copy, so an onDestroy that clears mReader between the check and the use
            // cannot cause a null dereference.
            RFIDReader reader = mReader;
            if (reader == null) return;
            TagData[] tags = reader.Actions.getReadTags(READ_BATCH_SIZE);
            if (tags == null) return;
            List<TagData> list = Arrays.asList(tags);
            // The whole batch is handed over first, then each tag that carries location info
            // reports its distance.
            mResponseHandler.handleTagdata(list);
            for (TagData tag : tags) {
                if (tag.isContainsLocationInfo()) {
                    mResponseHandler.handleTagRelativeDistance(tag.LocationInfo.getRelativeDistance());
                }
            }
        }

        @Override
        public void eventStatusNotify(RfidStatusEvents rfidStatusEvents) {
            // Status events other than the handheld trigger are ignored.
            if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
                HANDHELD_TRIGGER_EVENT_TYPE event = rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent();
                if (event == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED) {
                    mResponseHandler.handleTriggerPress(true);
                } else if (event == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED) {
                    mResponseHandler.handleTriggerPress(false);
                }
            }
        }
    }

    private class CreateInstanceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            synchronized (RFIDHandler.this) {
                // Created under the handler's lock, which findReader and onDestroy also take when
                // they use mReaders.
                mReaders = new RfidReaders(mContext, ENUM_TRANSPORT.ALL);
            }
            findReader();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread; the connection itself runs in the next task's
            // background.
            new ConnectionTask().execute();
        }
    }

    private class ConnectionTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            // Searches again when the first search found no reader, for example when a reader
            // appeared later.
            if (mReader == null) {
                findReader();
            }
            return connect();
        }

        @Override
        protected void onPostExecute(String result) {
            // Success is judged by the connection state, not by the text; on failure the text is
            // only logged.
            if (isReaderConnected()) {
                mResponseHandler.connected();
            } else {
                Logger.d(TAG, result);
            }
        }
    }
}
