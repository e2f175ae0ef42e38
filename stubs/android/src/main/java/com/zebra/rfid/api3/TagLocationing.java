// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * Locates one tag; distances arrive as reads that carry {@link LocationInfo}.
 */
public class TagLocationing {
    private final RFIDReader mReader;
    private String mLocatedEpc;

    TagLocationing(RFIDReader reader) {
        mReader = reader;
    }

    public void Perform(String epc, String mask, AntennaInfo antennaInfo) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        if (epc == null || epc.isEmpty()) {
            throw new InvalidUsageException("Perform", "No tag id to locate");
        }
        mLocatedEpc = epc;
    }

    public void Stop() throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mLocatedEpc = null;
    }
}
