// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; it stands for a device with no RFID reader attached: no transport finds a reader.
package com.zebra.rfid.api3;

/**
 * One RFID reader: connection, events, configuration, actions and capabilities.
 */
public class RFIDReader {
    private final String mHostName;
    private boolean mConnected;

    public final Events Events = new Events(this);
    public final Config Config = new Config(this);
    public final Actions Actions = new Actions(this);
    public final ReaderCapabilities ReaderCapabilities = new ReaderCapabilities();

    public RFIDReader(String hostName) {
        mHostName = hostName;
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

    void checkConnected() throws OperationFailureException {
        if (!mConnected) {
            throw OperationFailureException.notConnected();
        }
    }
}
