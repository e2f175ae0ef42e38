// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * The prefilters that narrow a reader's inventory.
 */
public class PreFilters {
    private final RFIDReader mReader;

    PreFilters(RFIDReader reader) {
        mReader = reader;
    }

    /**
     * Removes every prefilter.
     */
    public void deleteAll() throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
    }
}
