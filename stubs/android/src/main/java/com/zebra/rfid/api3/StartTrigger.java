// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * When an inventory starts.
 */
public class StartTrigger {
    private START_TRIGGER_TYPE mType = START_TRIGGER_TYPE.START_TRIGGER_TYPE_IMMEDIATE;

    public void setTriggerType(START_TRIGGER_TYPE type) {
        mType = type;
    }

    public START_TRIGGER_TYPE getTriggerType() {
        return mType;
    }
}
