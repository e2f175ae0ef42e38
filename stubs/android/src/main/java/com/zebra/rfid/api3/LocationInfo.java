// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * How near a located tag is: 0 (far) to 100 (at the antenna).
 */
public class LocationInfo {
    private final short mRelativeDistance;

    public LocationInfo(short relativeDistance) {
        mRelativeDistance = relativeDistance;
    }

    public short getRelativeDistance() {
        return mRelativeDistance;
    }
}
