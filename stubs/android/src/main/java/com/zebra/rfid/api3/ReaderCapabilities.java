// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * What a reader can do: its antennas and transmit power levels.
 */
public class ReaderCapabilities {
    private final int mNumAntennas;
    private final int[] mPowerLevels;

    public ReaderCapabilities() {
        this(1, new int[]{0});
    }

    public ReaderCapabilities(int numAntennas, int[] powerLevels) {
        mNumAntennas = numAntennas;
        mPowerLevels = powerLevels;
    }

    public int getNumAntennaSupported() {
        return mNumAntennas;
    }

    public int[] getTransmitPowerLevelValues() {
        return mPowerLevels.clone();
    }
}
