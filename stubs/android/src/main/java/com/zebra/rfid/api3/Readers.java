// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; it stands for a device with no RFID reader attached: no transport finds a reader.
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the RFID readers reachable over a transport. No reader is attached to this device, so
 * every transport lists none.
 */
public class Readers {

    private static final List<RFIDReaderEventHandler> sHandlers = new ArrayList<>();

    private final Context mContext;
    private ENUM_TRANSPORT mTransport;
    private boolean mDisposed;

    public Readers(Context context, ENUM_TRANSPORT transport) {
        mContext = context;
        mTransport = transport;
    }

    /**
     * Registers a handler told when readers appear or disappear.
     */
    public static void attach(RFIDReaderEventHandler handler) {
        synchronized (sHandlers) {
            if (handler != null && !sHandlers.contains(handler)) {
                sHandlers.add(handler);
            }
        }
    }

    /**
     * @return the readers reachable over the current transport (none here)
     */
    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() throws InvalidUsageException {
        if (mDisposed) {
            throw new InvalidUsageException("Readers disposed", "The reader list was disposed");
        }
        return new ArrayList<>();
    }

    public void setTransport(ENUM_TRANSPORT transport) {
        mTransport = transport;
    }

    /**
     * Releases the SDK's connections; the instance lists no reader afterwards.
     */
    public void Dispose() {
        mDisposed = true;
    }

    /**
     * Told when a reader becomes reachable or goes away.
     */
    public interface RFIDReaderEventHandler {
        void RFIDReaderAppeared(ReaderDevice readerDevice);

        void RFIDReaderDisappeared(ReaderDevice readerDevice);
    }
}
