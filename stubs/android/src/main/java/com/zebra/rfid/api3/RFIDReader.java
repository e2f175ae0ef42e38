// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One RFID reader: connection, events, configuration, actions and capabilities.
 */
public class RFIDReader {
    private final String mHostName;
    private boolean mConnected;
    /**
     * The tags in the reader's field: EPC to signal strength, and EPC to kill password.
     */
    final Map<String, Short> mTags = new LinkedHashMap<>();
    final Map<String, Long> mKillPasswords = new HashMap<>();

    public final Events Events = new Events(this);
    public final Config Config = new Config(this);
    public final Actions Actions = new Actions(this);
    public final ReaderCapabilities ReaderCapabilities;

    public RFIDReader(String hostName) {
        this(hostName, new ReaderCapabilities());
    }

    /**
     * A reader with the given antennas and transmit power levels (a test or run giving them).
     */
    public RFIDReader(String hostName, ReaderCapabilities capabilities) {
        mHostName = hostName;
        ReaderCapabilities = capabilities;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void connect() throws InvalidUsageException, OperationFailureException {
        mConnected = true;
    }

    public void disconnect() throws InvalidUsageException, OperationFailureException {
        mConnected = false;
    }

    public String getHostName() {
        return mHostName;
    }

    /**
     * Puts a tag into the reader's field (a test or run giving the reader its tags).
     */
    public synchronized void putTag(String epc, short rssi, long killPassword) {
        mTags.put(epc, rssi);
        mKillPasswords.put(epc, killPassword);
    }

    /**
     * @return the EPCs of the tags in the reader's field
     */
    public synchronized List<String> getTagIds() {
        return new ArrayList<>(mTags.keySet());
    }

    /**
     * Presses (true) or releases the handheld trigger.
     */
    public void pressTrigger(boolean pressed) {
        Events.notifyTrigger(pressed ? HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_PRESSED
                : HANDHELD_TRIGGER_EVENT_TYPE.HANDHELD_TRIGGER_RELEASED);
    }

    void checkConnected() throws OperationFailureException {
        if (!mConnected) {
            throw OperationFailureException.notConnected();
        }
    }
}
