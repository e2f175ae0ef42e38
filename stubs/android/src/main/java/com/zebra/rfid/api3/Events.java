// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;

/**
 * Which reader events are raised and the listeners that hear them.
 */
public class Events {
    private final RFIDReader mReader;
    private final List<RfidEventsListener> mListeners = new ArrayList<>();
    private boolean mBatchMode;
    private boolean mReaderDisconnect;
    private boolean mInventoryStart;
    private boolean mInventoryStop;
    private boolean mHandheld;
    private boolean mTagRead;

    Events(RFIDReader reader) {
        mReader = reader;
    }

    public void setBatchModeEvent(boolean enable) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mBatchMode = enable;
    }

    public void setReaderDisconnectEvent(boolean enable) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mReaderDisconnect = enable;
    }

    public void setInventoryStartEvent(boolean enable) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mInventoryStart = enable;
    }

    public void setInventoryStopEvent(boolean enable) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mInventoryStop = enable;
    }

    public void setHandheldEvent(boolean enable) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mHandheld = enable;
    }

    public void setTagReadEvent(boolean enable) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mTagRead = enable;
    }

    public void addEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
        if (listener == null) {
            throw new InvalidUsageException("addEventsListener", "Listener is null");
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeEventsListener(RfidEventsListener listener) throws InvalidUsageException, OperationFailureException {
        mListeners.remove(listener);
    }

    /**
     * Tells the listeners that tags were read, when tag read events are on.
     */
    void notifyRead() {
        if (!mTagRead) {
            return;
        }
        for (RfidEventsListener listener : new ArrayList<>(mListeners)) {
            listener.eventReadNotify(new RfidReadEvents());
        }
    }

    /**
     * Tells the listeners of a trigger press or release, when handheld events are on.
     */
    void notifyTrigger(HANDHELD_TRIGGER_EVENT_TYPE event) {
        if (!mHandheld) {
            return;
        }
        RfidStatusEvents status = new RfidStatusEvents(new StatusEventData(STATUS_EVENT_TYPE.HANDHELD_TRIGGER_EVENT,
                new HandheldTriggerEventData(event)));
        for (RfidEventsListener listener : new ArrayList<>(mListeners)) {
            listener.eventStatusNotify(status);
        }
    }
}
