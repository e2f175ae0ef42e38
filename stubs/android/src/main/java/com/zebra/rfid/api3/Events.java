// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; it stands for a device with no RFID reader attached: no transport finds a reader.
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
}
