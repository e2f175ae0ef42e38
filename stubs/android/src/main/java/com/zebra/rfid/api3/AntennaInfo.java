// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * The antennas an operation runs on.
 */
public class AntennaInfo {
    private final short[] mAntennas;

    public AntennaInfo(short[] antennas) {
        mAntennas = antennas;
    }

    public short[] getAntennaID() {
        return mAntennas;
    }
}
