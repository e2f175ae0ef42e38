// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; it stands for a device with no RFID reader attached: no transport finds a reader.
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
