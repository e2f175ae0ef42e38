// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * A status event of a reader.
 */
public class RfidStatusEvents {
    public final StatusEventData StatusEventData;

    public RfidStatusEvents(StatusEventData data) {
        StatusEventData = data;
    }
}
