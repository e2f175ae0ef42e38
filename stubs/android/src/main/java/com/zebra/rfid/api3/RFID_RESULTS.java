// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; it stands for a device with no RFID reader attached: no transport finds a reader.
package com.zebra.rfid.api3;

/**
 * Constants of the SDK type of the same name.
 */
public enum RFID_RESULTS {
    RFID_API_SUCCESS, RFID_READER_NOT_CONNECTED, RFID_API_PARAM_ERROR, RFID_ACCESS_TAG_NOT_FOUND
}
