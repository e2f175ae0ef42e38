// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * A reader operation that failed; {@link #getResults()} says why.
 */
public class OperationFailureException extends Exception {
    private final RFID_RESULTS mResults;
    private final String mVendorMessage;

    public OperationFailureException(RFID_RESULTS results, String vendorMessage) {
        super(vendorMessage);
        mResults = results;
        mVendorMessage = vendorMessage;
    }

    public RFID_RESULTS getResults() {
        return mResults;
    }

    public String getVendorMessage() {
        return mVendorMessage;
    }

    static OperationFailureException notConnected() {
        return new OperationFailureException(RFID_RESULTS.RFID_READER_NOT_CONNECTED, "Reader is not connected");
    }
}
