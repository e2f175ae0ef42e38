// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the RFID readers reachable over a transport: those a test or run attached with
 * {@link #attachReader} (none by default).
 */
public class Readers {

    private static final List<RFIDReaderEventHandler> sHandlers = new ArrayList<>();
    private static final List<ReaderDevice> sAttached = new ArrayList<>();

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
     * Removes a handler registered with {@link #attach}.
     */
    public static void deattach(RFIDReaderEventHandler handler) {
        synchronized (sHandlers) {
            sHandlers.remove(handler);
        }
    }

    /**
     * Makes a reader reachable (a test or run attaching one) and tells the registered handlers.
     */
    public static void attachReader(ReaderDevice device) {
        List<RFIDReaderEventHandler> handlers;
        synchronized (sHandlers) {
            sAttached.add(device);
            handlers = new ArrayList<>(sHandlers);
        }
        for (RFIDReaderEventHandler handler : handlers) {
            handler.RFIDReaderAppeared(device);
        }
    }

    /**
     * Detaches every attached reader.
     */
    public static void detachAll() {
        synchronized (sHandlers) {
            sAttached.clear();
            sHandlers.clear();
        }
    }

    /**
     * @return the readers reachable over the current transport (the attached ones)
     */
    public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() throws InvalidUsageException {
        if (mDisposed) {
            throw new InvalidUsageException("Readers disposed", "The reader list was disposed");
        }
        synchronized (sHandlers) {
            return new ArrayList<>(sAttached);
        }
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
