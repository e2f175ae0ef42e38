// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * When an inventory stops.
 */
public class StopTrigger {
    private STOP_TRIGGER_TYPE mType = STOP_TRIGGER_TYPE.STOP_TRIGGER_TYPE_IMMEDIATE;

    public void setTriggerType(STOP_TRIGGER_TYPE type) {
        mType = type;
    }

    public STOP_TRIGGER_TYPE getTriggerType() {
        return mType;
    }
}
