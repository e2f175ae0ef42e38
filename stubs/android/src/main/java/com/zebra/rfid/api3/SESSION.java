// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * Constants of the SDK type of the same name.
 */
public enum SESSION {
    SESSION_S0, SESSION_S1, SESSION_S2, SESSION_S3
}
