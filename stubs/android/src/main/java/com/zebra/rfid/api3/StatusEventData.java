// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * What a status event says: its type and, for trigger events, the trigger's state.
 */
public class StatusEventData {
    private final STATUS_EVENT_TYPE mType;
    public final HandheldTriggerEventData HandheldTriggerEventData;

    public StatusEventData(STATUS_EVENT_TYPE type, HandheldTriggerEventData triggerData) {
        mType = type;
        HandheldTriggerEventData = triggerData;
    }

    public STATUS_EVENT_TYPE getStatusEventType() {
        return mType;
    }
}
