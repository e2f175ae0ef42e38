// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * Constants of the SDK type of the same name.
 */
public enum STATUS_EVENT_TYPE {
    HANDHELD_TRIGGER_EVENT, INVENTORY_START_EVENT, INVENTORY_STOP_EVENT, DISCONNECTION_EVENT
}
