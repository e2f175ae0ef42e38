// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * Starts and stops a reader's inventory.
 */
public class Inventory {
    private final RFIDReader mReader;
    private boolean mRunning;

    Inventory(RFIDReader reader) {
        mReader = reader;
    }

    public void perform() throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mRunning = true;
    }

    public void stop() throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mRunning = false;
    }

    boolean isRunning() {
        return mRunning;
    }
}
