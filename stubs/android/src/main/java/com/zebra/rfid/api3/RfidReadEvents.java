// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * Tells that tags were read; the reads themselves are taken from the reader's buffer.
 */
public class RfidReadEvents {
}
