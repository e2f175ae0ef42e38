// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * The state of the handheld trigger in a trigger event.
 */
public class HandheldTriggerEventData {
    private final HANDHELD_TRIGGER_EVENT_TYPE mEvent;

    public HandheldTriggerEventData(HANDHELD_TRIGGER_EVENT_TYPE event) {
        mEvent = event;
    }

    public HANDHELD_TRIGGER_EVENT_TYPE getHandheldEvent() {
        return mEvent;
    }
}
