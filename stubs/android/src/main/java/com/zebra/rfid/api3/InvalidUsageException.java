// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * A call made with arguments or in a state the SDK does not accept.
 */
public class InvalidUsageException extends Exception {
    private final String mVendorMessage;

    public InvalidUsageException(String info, String vendorMessage) {
        super(info);
        mVendorMessage = vendorMessage;
    }

    public String getVendorMessage() {
        return mVendorMessage;
    }
}
