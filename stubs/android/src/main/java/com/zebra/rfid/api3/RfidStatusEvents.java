// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; it stands for a device with no RFID reader attached: no transport finds a reader.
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
