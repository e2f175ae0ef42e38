/*
 * Connects an Android app to a Zebra RFID reader through the API3 SDK and follows the host
 * lifecycle. onCreate builds the SDK instance on a background task, which then chooses a reader,
 * connects it and configures triggers, events and antenna 1 singulation. Inventory, locate, EPC
 * write and tag-access calls all work on the shared reader field and return early when it is not
 * connected. Tag reads and handheld trigger changes come back through EventHandler, which drains
 * the reader's buffer and passes batches, distances and trigger state to the listener. Write and
 * tag-access calls wrap their work in enterAccessMode and exitAccessMode, which save each
 * antenna's RF mode, power and the DPO state, switch to access settings, then put them back.
 */
package com.bririzo.merp.ui.rfid.handler.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.rfid.RfidReaders;
import com.bririzo.merp.ui.rfid.handler.RfidHandler;
import com.bririzo.merp.ui.rfid.handler.RfidListener;
import com.bririzo.merp.ui.rfid.handler.RfidTagAccess;
import com.bririzo.merp.ui.util.SoundPlayer;
import com.bririzo.merp.util.Logger;
import com.bririzo.merp.util.RfidTagData;
import com.bririzo.merp.util.Sgtin;
import com.bririzo.merp.util.SgtinUtils;
import com.bririzo.merp.util.ValueHelper;
import com.zebra.rfid.api3.ACCESS_OPERATION_STATUS;
import com.zebra.rfid.api3.AntennaInfo;
import com.zebra.rfid.api3.Antennas;
import com.zebra.rfid.api3.BEEPER_VOLUME;
import com.zebra.rfid.api3.DYNAMIC_POWER_OPTIMIZATION;
import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.HANDHELD_TRIGGER_EVENT_TYPE;
import com.zebra.rfid.api3.INVENTORY_STATE;
import com.zebra.rfid.api3.InvalidUsageException;
import com.zebra.rfid.api3.MEMORY_BANK;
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
import com.zebra.rfid.api3.TagAccess;
import com.zebra.rfid.api3.TagData;
import com.zebra.rfid.api3.TagDataArray;
import com.zebra.rfid.api3.TriggerInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * Implements both the app's RfidHandler contract and the SDK's reader appear and disappear
 * callbacks; most operations that touch the reader are synchronized on this object, so connection
 * changes and tag operations do not interleave.
 */
public class ZebraRfidHandler implements RfidHandler, Readers.RFIDReaderEventHandler {

    public static final String TAG = "RFID_SAMPLE";
    private int MAX_POWER = 270;

    /**
     * Expected tag count written into antenna 1's singulation control in ConfigureReader.
     */
    private static final short TAG_POPULATION = 1000;
    /**
     * Longest EPC, in characters, for which ZebraTagAccess sets the last boolean of its readWait,
     * writeWait and killWait calls; 24 hex characters is a 96-bit EPC.
     */
    private static final int PREFILTER_MAX_EPC_LENGTH = 24;
    private static final int FALLBACK_MAX_POWER_INDEX = 270;
    /**
     * RF mode table index applied to every antenna while in access mode; exitAccessMode writes
     * back each antenna's saved index.
     */
    private static final int ACCESS_RF_MODE_INDEX = 0;

    private final Context context;
    private final RfidListener listener;
    private Readers readers;
    private ArrayList<ReaderDevice> availableRFIDReaderList;
    private ReaderDevice readerDevice;
    private RFIDReader reader;
    private EventHandler eventHandler;
    /**
     * Matched against device names only when GetAvailableReader finds more than one reader; with a
     * single reader it is ignored.
     */
    String readername = "RFD8500123";
    /**
     * True between a successful TagLocationing.Perform and a successful Stop; EventHandler reads
     * it to send read events to locate handling instead of tag batching.
     */
    private boolean isLocating = false;

    /**
     * Created in onCreate and released in onDestroy or release; successScan skips playback while
     * it is null.
     */
    private SoundPlayer soundPlayer;

    /**
     * Filled by enterAccessMode only for ports whose access settings were applied, so
     * exitAccessMode restores exactly those; insertion order keeps restores in port order, and the
     * map is cleared after every exit.
     */
    private final Map<Short, AntennaSavedState> savedAntennaState = new LinkedHashMap<>();
    /**
     * Null means nothing to restore; true means DPO was on and was switched off, so exitAccessMode
     * turns it back on; false means it was already off.
     */
    private Boolean savedDpoEnabled = null;
    /**
     * Set on the first getMaxPowerIndex call and kept for the life of this handler.
     */
    private Integer cachedMaxPowerIndex = null;

    public ZebraRfidHandler(Context context, RfidListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * InitSDK returns before any reader is connected because the SDK instance is built on a
     * background task; the sound player is created either way.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        InitSDK();
        soundPlayer = new SoundPlayer(context, R.raw.scan_pip);
    }

    private boolean isReaderConnected() {
        if (reader == null || !reader.isConnected()) {
            Logger.d(TAG, "reader is not connected");
            return false;
        }

        return true;
    }

    /**
     * Calls connect on the calling thread; it does nothing while no reader has been chosen or the
     * reader is already connected, and unlike ConnectionTask it does not notify the listener.
     */
    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        connect();
    }

    /**
     * Only disconnects; the SDK instance and the chosen reader stay, so the next onResume can
     * reconnect the same device.
     */
    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        disconnect();
    }

    /**
     * dispose clears reader and releases the SDK instance, so after this the handler needs
     * onCreate again before it can find a reader.
     */
    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        dispose();

        if (soundPlayer != null) {
            soundPlayer.release();
        }
    }

    /**
     * disconnect runs first so the event listener is removed and the link closed before dispose
     * releases the SDK instance.
     */
    @Override
    public void release() {
        disconnect();
        dispose();

        if (soundPlayer != null) {
            soundPlayer.release();
        }
    }

    private void InitSDK() {
        Logger.d(TAG, "InitSDK");
        // On the first call the instance is built in the background and CreateInstanceTask ends by
        // calling connectReader; later calls go straight to connecting.
        if (readers == null) {
            new CreateInstanceTask().execute();
        } else {
            connectReader();
        }
    }

    private synchronized void connectReader() {
        // Skips when already connected; otherwise discovery and connect run off the main thread in
        // ConnectionTask, which notifies the listener on success.
        if (!isReaderConnected()) {
            new ConnectionTask().execute();
        }
    }

    private synchronized void GetAvailableReader() {
        Logger.d(TAG, "GetAvailableReader");
        // Nothing is selected when the device reports no Bluetooth adapter, whatever transport the
        // reader uses.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            try {
                if (readers != null) {
                    // Registers this handler for RFIDReaderAppeared and RFIDReaderDisappeared;
                    // dispose undoes this with Readers.deattach.
                    Readers.attach(this);

                    if (readers != null && readers.GetAvailableRFIDReaderList() != null) {
                        availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                        if (availableRFIDReaderList.size() != 0) {
                            // One reader is taken whatever its name; with several, each is
                            // compared with readername and the last match wins because the loop
                            // does not stop, and with no match reader keeps its previous value.
                            if (availableRFIDReaderList.size() == 1) {
                                readerDevice = availableRFIDReaderList.get(0);
                                reader = readerDevice.getRFIDReader();
                            } else {
                                // The loop variable shadows the field, which is why the assignment
                                // below uses this.readerDevice.
                                for (ReaderDevice readerDevice : availableRFIDReaderList) {
                                    if (readerDevice.getName().equals(readername)) {
                                        this.readerDevice = readerDevice;
                                        reader = readerDevice.getRFIDReader();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (InvalidUsageException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void RFIDReaderAppeared(ReaderDevice readerDevice) {
        Logger.d(TAG, "RFIDReaderAppeared " + readerDevice.getName());
        // Reconnects through the background task; connectReader does nothing while the current
        // reader is connected.
        connectReader();
    }

    @Override
    public void RFIDReaderDisappeared(ReaderDevice readerDevice) {
        Logger.d(TAG, "RFIDReaderDisappeared " + readerDevice.getName());
        // Only a device whose name equals the connected reader's host name causes a disconnect;
        // reader stays set so a later connect can reuse it.
        if (reader != null && readerDevice.getName().equals(reader.getHostName())) {
            disconnect();
        }
    }

    /**
     * Returns Connected only when this call opened the link and ran ConfigureReader; returns a
     * failure text built from the vendor message and results on OperationFailureException, and an
     * empty string when reader is null, already connected, or an InvalidUsageException occurs.
     * ConnectionTask compares the result with Connected to decide whether to notify the listener.
     */
    private synchronized String connect() {
        Logger.d(TAG, "try connect ");
        if (reader != null) {
            Logger.d(TAG, "connect " + reader.getHostName());
            try {
                if (!reader.isConnected()) {
                    reader.connect();

                    // Configuration has to follow connect, since ConfigureReader does nothing on a
                    // disconnected reader; it also adds back the event listener that disconnect
                    // removed.
                    ConfigureReader();
                    return "Connected";
                }
            } catch (InvalidUsageException e) {
                e.printStackTrace();
            } catch (OperationFailureException e) {
                e.printStackTrace();
                Logger.d(TAG, "OperationFailureException " + e.getVendorMessage());
                String results = e.getResults().toString();
                return "Connection failed" + e.getVendorMessage() + " " + results;
            }
        }
        return "";
    }

    private void ConfigureReader() {
        if (reader != null && reader.isConnected()) {
            TriggerInfo triggerInfo = new TriggerInfo();
            triggerInfo.StartTrigger.setTriggerType(START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE);
            triggerInfo.StopTrigger.setTriggerType(STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE);
            try {
                // A single EventHandler is kept across reconnects so disconnect removes the same
                // instance that was added.
                if (eventHandler == null) {
                    eventHandler = new EventHandler();
                }
                reader.Events.setBatchModeEvent(false);
                reader.Events.setReaderDisconnectEvent(true);
                reader.Events.setInventoryStartEvent(true);
                reader.Events.setInventoryStopEvent(true);

                reader.Config.setBeeperVolume(BEEPER_VOLUME.HIGH_BEEP);

                reader.Events.addEventsListener(eventHandler);
                reader.Events.setHandheldEvent(true);
                reader.Events.setTagReadEvent(true);

                // Trigger failures are caught here so the singulation and prefilter steps below
                // still run.
                try {
                    reader.Config.setStartTrigger(triggerInfo.StartTrigger);
                    reader.Config.setStopTrigger(triggerInfo.StopTrigger);
                } catch (InvalidUsageException | OperationFailureException e) {
                    e.printStackTrace();
                }

                // Only antenna 1's singulation is read, changed and written back: session S0,
                // inventory state A, SL flag ALL and a population of TAG_POPULATION.
                Antennas.SingulationControl control = reader.Config.Antennas.getSingulationControl(1);
                control.setSession(SESSION.SESSION_S0);
                control.Action.setInventoryState(INVENTORY_STATE.INVENTORY_STATE_A);
                control.Action.setSLFlag(SL_FLAG.SL_ALL);
                control.setTagPopulation(TAG_POPULATION);

                reader.Config.Antennas.setSingulationControl(1, control);

                // Removing every prefilter keeps later operations from being narrowed by filters
                // left on the reader from before this connection.
                reader.Actions.PreFilters.deleteAll();

            } catch (InvalidUsageException | OperationFailureException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes EventHandler first and then closes the link; every exception is caught and printed,
     * and reader is kept for a later reconnect.
     */
    private synchronized void disconnect() {
        Logger.d(TAG, "disconnect " + reader);
        try {
            if (reader != null) {
                reader.Events.removeEventsListener(eventHandler);
                reader.disconnect();
            }
        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only acts when the SDK instance exists; reader is cleared before the release so connect and
     * isReaderConnected see no reader afterwards.
     */
    private synchronized void dispose() {
        try {
            if (readers != null) {
                reader = null;
                Readers.deattach(this);
                readers.Dispose();
                readers = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an event-driven read on every antenna the reader reports; nothing is returned, and
     * tags reach the listener through EventHandler.readTags once the reader raises read events.
     * Connection loss is a silent return and SDK errors are only printed.
     */
    @Override
    public synchronized void performInventory() {
        if (!isReaderConnected()) {
            return;
        }

        try {
            // Ports are numbered from 1, so with 4 antennas the list is {1, 2, 3, 4}.
            short antennaCount = (short) reader.ReaderCapabilities.getNumAntennaSupported();
            short[] antennaList = new short[antennaCount];
            for (short index = 1; index <= antennaCount; index++)
                antennaList[index - 1] = index;
            AntennaInfo antennaInfo = new AntennaInfo(antennaList);

            TagAccess tagAccess = new TagAccess();
            TagAccess.ReadAccessParams readParams = tagAccess.new ReadAccessParams();
            // No memory bank is set here, so the read keeps the params' default bank.
            readParams.setCount(0);
            readParams.setOffset(0);
            reader.Actions.TagAccess.readEvent(readParams, null, antennaInfo);
        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops an inventory only; locate mode is ended separately by stopLocateTagBlocking.
     */
    @Override
    public synchronized void stopInventory() {
        if (!isReaderConnected()) {
            return;
        }

        try {
            reader.Actions.Inventory.stop();
        } catch (InvalidUsageException e) {
            e.printStackTrace();
        } catch (OperationFailureException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the reader's access wait timeout and only logs failures, so callers cannot tell whether
     * it took effect; reader must be non-null because there is no connection check.
     */
    private void setAccessOperationWaitTimeout(int timeout) {
        Logger.d(TAG, "setAccessOperationWaitTimeout " + timeout);
        try {
            reader.Config.setAccessOperationWaitTimeout(timeout);
        } catch (InvalidUsageException e) {
            Logger.e(TAG, "setAccessOperationWaitTimeout " + e.getVendorMessage(), e);
        } catch (OperationFailureException e) {
            Logger.e(TAG, "setAccessOperationWaitTimeout " + e.getVendorMessage(), e);
        }
    }

    /**
     * Writes newEPC over the EPC of the tag selected by oldEPC while in access mode, and returns
     * true only when writeWait returned without throwing. newEPC is hex, so its length divided by
     * 4 gives 16-bit words: 24 characters write 6 words starting at word 2 of the EPC bank, past
     * the CRC and PC words. The antenna settings are restored in finally whether the write
     * succeeds or throws.
     */
    @Override
    public synchronized boolean writeTagBlocking(String oldEPC, String newEPC) {
        Logger.d(TAG, "writeTagBlocking oldTag - " + oldEPC + ", newTag - " + newEPC);
        if (!isReaderConnected()) return false;

        if (!enterAccessMode()) {
            return false;
        }

        try {
            TagAccess tagAccess = new TagAccess();
            TagAccess.WriteAccessParams writeParams = tagAccess.new WriteAccessParams();

            writeParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_EPC);
            writeParams.setOffset(2);
            writeParams.setWriteRetries(3);
            writeParams.setWriteData(newEPC);
            writeParams.setWriteDataLength(newEPC.length() / 4);

            reader.Actions.TagAccess.writeWait(oldEPC, writeParams, null, null);
        } catch (Exception e) {
            Logger.e(TAG, "writeTagBlocking", e);
            return false;
        } finally {
            exitAccessMode();
        }

        return true;
    }

    /**
     * Starts locating the given EPC; isLocating is set only after Perform succeeds, so read events
     * switch to readLocationInfo and distances flow to handleTagRelativeDistance until
     * stopLocateTagBlocking.
     */
    @Override
    public synchronized boolean startLocateTagBlocking(String epc) {
        if (!isReaderConnected()) return false;

        try {
            reader.Actions.TagLocationing.Perform(epc, null, null);
            isLocating = true;
        } catch (InvalidUsageException e) {
            Logger.e(TAG, "startLocateTagBlocking " + e.getVendorMessage(), e);
            return false;
        } catch (OperationFailureException e) {
            Logger.e(TAG, "startLocateTagBlocking " + e.getVendorMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * Clears isLocating only when Stop succeeds; after a failure read events keep going to locate
     * handling.
     */
    @Override
    public synchronized boolean stopLocateTagBlocking() {
        if (!isReaderConnected()) return false;

        try {
            reader.Actions.TagLocationing.Stop();
            isLocating = false;
        } catch (InvalidUsageException e) {
            Logger.e(TAG, "startLocateTagBlocking " + e.getVendorMessage(), e);
            return false;
        } catch (OperationFailureException e) {
            Logger.e(TAG, "startLocateTagBlocking " + e.getVendorMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * Runs block with a ZebraTagAccess bound to epc and accessPassword while in access mode, and
     * restores antennas and DPO in finally even if block throws. A null result can mean the reader
     * is not connected, access mode could not be entered, or block itself returned null. Calls
     * made through the RfidTagAccess after block returns run with the restored settings.
     */
    @Override
    public synchronized <T> T withTagAccess(String epc, long accessPassword, Function1<? super RfidTagAccess, ? extends T> block) {
        if (!isReaderConnected()) return null;

        if (!enterAccessMode()) {
            return null;
        }

        try {
            return block.invoke(new ZebraTagAccess(epc, accessPassword));
        } finally {
            exitAccessMode();
        }
    }

    /**
     * Tag memory operations on a single EPC; used while the reader is in access mode
     * (see enterAccessMode / exitAccessMode).
     */
    private final class ZebraTagAccess implements RfidTagAccess {
        /**
         * EPC that selects the tag in every operation, and the password sent with reads and
         * writes; kill sends only the kill password.
         */
        private final String epc;
        private final long accessPassword;

        ZebraTagAccess(String epc, long accessPassword) {
            this.epc = epc;
            this.accessPassword = accessPassword;
        }

        /**
         * Reads reserved-bank words 0 and 1, the Gen2 kill password, as hex and parses it as
         * unsigned, so 0000ABCD gives 43981. Returns null when disconnected, when no data or empty
         * data comes back, and on any error, so null alone does not say which case happened.
         */
        @Nullable
        @Override
        public Long readKillPassword() {
            if (!isReaderConnected()) return null;

            TagAccess tagAccess = new TagAccess();
            TagAccess.ReadAccessParams readParams = tagAccess.new ReadAccessParams();
            readParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_RESERVED);
            readParams.setOffset(0);
            readParams.setCount(2);
            readParams.setAccessPassword(accessPassword);

            TagData readTagData = null;
            try {
                readTagData = reader.Actions.TagAccess.readWait(epc, readParams, null, shouldUseEpcPrefilter());

                if (readTagData == null) return null;

                String killPasswordHex = readTagData.getMemoryBankData();
                if (ValueHelper.isEmpty(killPasswordHex)) {
                    return null;
                }

                // Two words are 8 hex digits, at most 0xFFFFFFFF, which fits in a long without
                // sign trouble.
                return Long.parseUnsignedLong(killPasswordHex, 16);
            } catch (InvalidUsageException e) {
                Logger.e(TAG, "error reading kill password: " + e.getVendorMessage(), e);
            } catch (OperationFailureException e) {
                Logger.e(TAG, "error reading kill password: " + e.getVendorMessage(), e);
            } catch (NumberFormatException e) {
                Logger.e(TAG, "bad kill password hex", e);
            } catch (Exception e) {
                Logger.e(TAG, "error reading kill password", e);
            }

            return null;
        }

        /**
         * Writes killPassword into reserved-bank words 0 and 1 using the access password; %08X
         * zero-pads, so 255 becomes 000000FF, which fills the 2-word length exactly for values
         * from 0 to 0xFFFFFFFF. Returns true when writeWait returns, false when disconnected or on
         * any exception.
         */
        @Override
        public boolean writeKillPassword(long killPassword) {
            if (!isReaderConnected()) return false;

            TagAccess tagAccess = new TagAccess();
            TagAccess.WriteAccessParams writeParams = tagAccess.new WriteAccessParams();

            writeParams.setAccessPassword(accessPassword);
            writeParams.setMemoryBank(MEMORY_BANK.MEMORY_BANK_RESERVED);
            writeParams.setOffset(0);
            writeParams.setWriteRetries(3);
            writeParams.setWriteData(String.format("%08X", killPassword));
            writeParams.setWriteDataLength(2);

            try {
                reader.Actions.TagAccess.writeWait(epc, writeParams, null, null, shouldUseEpcPrefilter(), false);
                return true;
            } catch (InvalidUsageException e) {
                Logger.e(TAG, "error writing kill password: " + e.getVendorMessage(), e);
            } catch (OperationFailureException e) {
                Logger.e(TAG, "error writing kill password: " + e.getVendorMessage(), e);
            } catch (Exception e) {
                Logger.e(TAG, "error writing kill password", e);
            }

            return false;
        }

        /**
         * Sends a kill for epc with killPassword and returns true when killWait returns; every
         * exception is logged and turns into false.
         */
        @Override
        public boolean kill(long killPassword) {
            try {
                TagAccess killAccess = new TagAccess();
                TagAccess.KillAccessParams killAccessParams = killAccess.new KillAccessParams();
                killAccessParams.setKillPassword(killPassword);

                reader.Actions.TagAccess.killWait(epc, killAccessParams, null, shouldUseEpcPrefilter());

                return true;
            } catch (InvalidUsageException e) {
                Logger.e(TAG, "error while kill tag: " + e.getVendorMessage(), e);
            } catch (OperationFailureException e) {
                Logger.e(TAG, "error while kill tag: " + e.getVendorMessage(), e);
            } catch (Exception e) {
                Logger.e(TAG, "error while kill tag", e);
            }

            return false;
        }

        /**
         * True for EPCs of up to 24 characters, so a 24-character EPC gives true and a
         * 32-character one false; the result is the last flag passed to readWait, writeWait and
         * killWait.
         */
        private boolean shouldUseEpcPrefilter() {
            return epc.length() <= PREFILTER_MAX_EPC_LENGTH;
        }
    }

    /**
     * Takes the index of the last entry of the reader's transmit power level list as the maximum power index.
     * If the list is empty or cannot be read, it uses the fallback of 270. The value is cached in
     * this handler object and never reset, including on reconnect.
     */
    private int getMaxPowerIndex() {
        if (cachedMaxPowerIndex != null) {
            return cachedMaxPowerIndex;
        }

        try {
            int[] powerLevels = reader.ReaderCapabilities.getTransmitPowerLevelValues();
            if (powerLevels != null && powerLevels.length > 0) {
                // The last valid index is the length minus one, so a list of 300 power levels
                // gives 299.
                cachedMaxPowerIndex = powerLevels.length - 1;
            }
        } catch (Exception e) {
            Logger.e(TAG, "getMaxPowerIndex failed, using fallback " + FALLBACK_MAX_POWER_INDEX, e);
        }

        if (cachedMaxPowerIndex == null) {
            cachedMaxPowerIndex = FALLBACK_MAX_POWER_INDEX;
        }

        return cachedMaxPowerIndex;
    }

    /**
     * Called only from the synchronized writeTagBlocking and withTagAccess, both of which pair it
     * with exitAccessMode in finally. Every antenna is read before any is changed, so a read
     * failure returns false with nothing altered; then each gets RF mode ACCESS_RF_MODE_INDEX and
     * the maximum power index, and DPO is switched off if it was on. On false the callers return
     * without touching the tag.
     */
    private boolean enterAccessMode() {
        if (!isReaderConnected()) return false;

        final int maxPowerIndex = getMaxPowerIndex();

        final short antennaCount;
        try {
            antennaCount = (short) reader.ReaderCapabilities.getNumAntennaSupported();
        } catch (Exception e) {
            Logger.e(TAG, "enterAccessMode: cannot read antenna count", e);
            return false;
        }

        final Map<Short, Antennas.AntennaRfConfig> desired = new LinkedHashMap<>();
        final Map<Short, AntennaSavedState> toSave = new LinkedHashMap<>();

        // Ports run from 1 to the reported count; a count of 0 leaves both maps empty and the
        // check below returns false.
        for (short i = 1; i <= antennaCount; i++) {
            try {
                Antennas.AntennaRfConfig current = reader.Config.Antennas.getAntennaRfConfig(i);
                toSave.put(i, new AntennaSavedState(current.getrfModeTableIndex(), current.getTransmitPowerIndex()));

                // The same config object is changed in the apply loop, so its other fields are
                // written back as they were read.
                desired.put(i, current);
            } catch (InvalidUsageException | OperationFailureException e) {
                Logger.e(TAG, "enterAccessMode: read antenna " + i + " failed", e);
                return false;
            }
        }

        if (desired.isEmpty()) {
            Logger.e(TAG, "enterAccessMode: no antennas to configure");
            return false;
        }

        for (Map.Entry<Short, Antennas.AntennaRfConfig> e : desired.entrySet()) {
            short port = e.getKey();
            Antennas.AntennaRfConfig config = e.getValue();
            try {
                config.setrfModeTableIndex(ACCESS_RF_MODE_INDEX);
                config.setTransmitPowerIndex(maxPowerIndex);
                reader.Config.Antennas.setAntennaRfConfig(port, config);

                // The snapshot is recorded only after its port was written, so a rollback restores
                // only ports that were actually changed.
                savedAntennaState.put(port, toSave.get(port));
            } catch (InvalidUsageException | OperationFailureException ex) {
                Logger.e(TAG, "enterAccessMode: apply antenna " + port + " failed, rolling back", ex);
                // Rollback restores the ports already changed and clears the state; the DPO step
                // has not run yet and savedDpoEnabled is null then, so DPO is left alone.
                exitAccessMode();
                return false;
            }
        }

        try {
            // If getDPOState succeeds but setDPOState throws, the catch below replaces the saved
            // true with null, so exit will not turn DPO back on.
            boolean isDpoEnabled = reader.Config.getDPOState() == DYNAMIC_POWER_OPTIMIZATION.ENABLE;
            savedDpoEnabled = isDpoEnabled;

            if (isDpoEnabled) {
                reader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.DISABLE);
            }
        } catch (InvalidUsageException | OperationFailureException ignored) {
            // switching is best-effort; we'll skip restoring if we couldn't read it
            savedDpoEnabled = null;
        }

        return true;
    }

    /**
     * With the reader disconnected the snapshot is dropped without restoring anything. Otherwise
     * each saved port is restored on its own, so one failing port is logged and the rest still
     * restore; DPO is turned on again only when it had been on. The finally clears both fields so
     * the next enterAccessMode starts from an empty snapshot.
     */
    private void exitAccessMode() {
        if (!isReaderConnected()) {
            savedAntennaState.clear();
            savedDpoEnabled = null;
            return;
        }

        try {
            for (Map.Entry<Short, AntennaSavedState> e : savedAntennaState.entrySet()) {
                short port = e.getKey();
                AntennaSavedState snapshot = e.getValue();

                try {
                    // The current config is read again rather than kept, so only mode and power
                    // are reverted.
                    Antennas.AntennaRfConfig config = reader.Config.Antennas.getAntennaRfConfig(port);

                    config.setrfModeTableIndex(snapshot.rfModeIndex());
                    config.setTransmitPowerIndex(snapshot.powerIndex());

                    reader.Config.Antennas.setAntennaRfConfig(port, config);
                } catch (InvalidUsageException | OperationFailureException ex) {
                    Logger.e(TAG, "exitAccessMode: restore antenna " + port + " failed", ex);
                }
            }

            if (Boolean.TRUE.equals(savedDpoEnabled)) {
                try {
                    reader.Config.setDPOState(DYNAMIC_POWER_OPTIMIZATION.ENABLE);
                } catch (InvalidUsageException | OperationFailureException ex) {
                    Logger.e(TAG, "exitAccessMode: restore DPO failed", ex);
                }
            }
        } finally {
            savedAntennaState.clear();
            savedDpoEnabled = null;
        }
    }

    /**
     * readTags calls this once per delivered batch, not once per tag.
     */
    public void successScan() {
        if (soundPlayer != null) {
            soundPlayer.play();
        }
    }

    /**
     * Always false, so key events are never consumed here; trigger presses arrive through
     * eventStatusNotify instead.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Added to the reader in ConfigureReader and removed in disconnect; read events are routed by
     * isLocating, and status events only act on the handheld trigger.
     */
    public class EventHandler implements RfidEventsListener {
        /**
         * Chunk size for getReadTagsEx; a full chunk means more tags may still be waiting.
         */
        private static final int READ_BATCH_SIZE = 1000;
        private static final int LOCATE_BATCH_SIZE = 100;

        /**
         * The event's own data is not used; both branches pull tags from the reader's buffer.
         */
        @Override
        public void eventReadNotify(RfidReadEvents rfidReadEvents) {
            if (isLocating) {
                readLocationInfo();
            } else {
                readTags();
            }
        }

        @Override
        public void eventStatusNotify(RfidStatusEvents rfidStatusEvents) {
            Logger.d(TAG, "Status Notification: " + rfidStatusEvents.StatusEventData.getStatusEventType());

            // Pressed and released each map to one handleTriggerPress call; every other status
            // event is only logged.
            if (rfidStatusEvents.StatusEventData.getStatusEventType() == STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT) {
                if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED) {
                    listener.handleTriggerPress(true);
                    return;
                }

                if (rfidStatusEvents.StatusEventData.HandheldTriggerEventData.getHandheldEvent() == HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED) {
                    listener.handleTriggerPress(false);
                }
            }
        }

        /**
         * Drains the buffer in chunks until one comes back shorter than READ_BATCH_SIZE: with 2300
         * tags waiting, chunks of 1000, 1000 and 300 are read. With exactly 1000 waiting one more
         * call is made, and a null chunk ends the loop. Tags with a non-null status other than
         * ACCESS_SUCCESS are skipped, tags with a null status are kept, and the rest go to the
         * listener in one list with one sound.
         */
        private void readTags() {
            // The field is read once so the loop keeps one reader even if dispose clears the field
            // meanwhile.
            RFIDReader rfidReader = ZebraRfidHandler.this.reader;
            if (rfidReader == null) return;

            List<RfidTagData> batch = new ArrayList<>(READ_BATCH_SIZE);
            TagDataArray chunk;

            do {
                chunk = rfidReader.Actions.getReadTagsEx(READ_BATCH_SIZE);
                if (chunk == null) break;

                TagData[] tags = chunk.getTags();
                if (tags == null) break;

                for (TagData tag : tags) {
                    if (tag.getOpStatus() != null && tag.getOpStatus() != ACCESS_OPERATION_STATUS.ACCESS_SUCCESS) {
                        continue;
                    }

                    RfidTagData rfidTagData = toRfidTagData(tag);
                    if (rfidTagData != null) {
                        batch.add(rfidTagData);
                    }
                }
            } while (chunk.getLength() == READ_BATCH_SIZE);

            if (!batch.isEmpty()) {
                Logger.d(TAG, "eventReadNotify processed " + batch.size() + " tags");
                successScan();
                listener.handleRfidTagData(batch);
            }
        }

        /**
         * Pulls up to 100 tags at a time until a short or null result; each tag with location info
         * produces its own handleTagRelativeDistance call, so several such tags in one pull mean
         * several calls.
         */
        private void readLocationInfo() {
            RFIDReader rfidReader = ZebraRfidHandler.this.reader;
            if (rfidReader == null) return;

            while (true) {
                TagData[] tags = rfidReader.Actions.getReadTags(LOCATE_BATCH_SIZE);
                if (tags == null) return;

                for (TagData tag : tags) {
                    if (tag.isContainsLocationInfo()) {
                        listener.handleTagRelativeDistance(tag.LocationInfo.getRelativeDistance());
                    }
                }

                if (tags.length != LOCATE_BATCH_SIZE) {
                    break;
                }
            }
        }

        /**
         * Tags without an EPC are dropped; otherwise the EPC, its SGTIN conversion as returned,
         * and the peak RSSI go into RfidTagData.
         */
        @Nullable
        private RfidTagData toRfidTagData(TagData tag) {
            String epc = tag.getTagID();
            if (ValueHelper.isEmpty(epc)) {
                return null;
            }

            Sgtin sgtin = SgtinUtils.rfidTagToSgtin(epc);

            return new RfidTagData(epc, sgtin, tag.getPeakRSSI());
        }
    }

    /**
     * RF mode table index and transmit power index of one antenna before access mode, captured by
     * enterAccessMode and written back by exitAccessMode.
     */
    private record AntennaSavedState(long rfModeIndex, int powerIndex) {
    }

    /**
     * Runs discovery and connect off the main thread; onPostExecute then runs on the main thread
     * and calls listener.connected only for the exact Connected result, so an already connected
     * reader or a failure gives no callback.
     */
    private class ConnectionTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            Logger.d(TAG, "ConnectionTask");
            GetAvailableReader();
            if (reader != null) {
                return connect();
            }
            // Returned when no reader was selected, for example when several readers are listed
            // and none is named readername.
            return "Failed to find or connect reader";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("Connected")) {
                listener.connected();
            }
        }
    }

    /**
     * Builds the SDK instance with all transports, then tries the USB service, Bluetooth and the
     * serial service in turn, stopping at the first transport that lists a reader. An
     * InvalidUsageException is kept so onPostExecute can drop the instance instead of connecting;
     * on success connectReader starts ConnectionTask.
     */
    private class CreateInstanceTask extends AsyncTask<Void, Void, Void> {
        private InvalidUsageException invalidUsageException = null;

        @Override
        protected Void doInBackground(Void... voids) {
            Logger.d(TAG, "CreateInstanceTask");
            try {
                readers = new RfidReaders(context, ENUM_TRANSPORT.ALL);
                availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                if (availableRFIDReaderList.isEmpty()) {
                    readers.setTransport(ENUM_TRANSPORT.SERVICE_USB);
                    availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                }
                if (availableRFIDReaderList.isEmpty()) {
                    readers.setTransport(ENUM_TRANSPORT.BLUETOOTH);
                    availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                }
                if (availableRFIDReaderList.isEmpty()) {
                    readers.setTransport(ENUM_TRANSPORT.SERVICE_SERIAL);
                    availableRFIDReaderList = readers.GetAvailableRFIDReaderList();
                }
            } catch (InvalidUsageException e) {
                e.printStackTrace();
                invalidUsageException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (invalidUsageException != null) {
                // With readers null, a later InitSDK builds a fresh instance instead of connecting
                // through the failed one.
                readers = null;
            } else {
                connectReader();
            }
        }
    }
}
