// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; it stands for a device with no RFID reader attached: no transport finds a reader.
package com.zebra.rfid.api3;

/**
 * Constants of the SDK type of the same name.
 */
public enum MEMORY_BANK {
    MEMORY_BANK_RESERVED, MEMORY_BANK_EPC, MEMORY_BANK_TID, MEMORY_BANK_USER
}
