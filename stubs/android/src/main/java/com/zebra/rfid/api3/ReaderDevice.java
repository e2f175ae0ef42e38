// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * A reader found by {@link Readers}: its name and the reader to connect to.
 */
public class ReaderDevice {
    private final String mName;
    private final RFIDReader mReader;

    public ReaderDevice(String name, RFIDReader reader) {
        mName = name;
        mReader = reader;
    }

    public String getName() {
        return mName;
    }

    public RFIDReader getRFIDReader() {
        return mReader;
    }
}
