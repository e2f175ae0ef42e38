// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * One tag read: its id (EPC, hex), signal strength, and for access and locate operations their
 * result.
 */
public class TagData {
    private final String mTagId;
    private final short mPeakRssi;
    private final ACCESS_OPERATION_STATUS mOpStatus;
    private final String mMemoryBankData;
    public final LocationInfo LocationInfo;

    public TagData(String tagId, short peakRssi, ACCESS_OPERATION_STATUS opStatus, String memoryBankData,
                   LocationInfo locationInfo) {
        mTagId = tagId;
        mPeakRssi = peakRssi;
        mOpStatus = opStatus;
        mMemoryBankData = memoryBankData;
        LocationInfo = locationInfo;
    }

    public String getTagID() {
        return mTagId;
    }

    public short getPeakRSSI() {
        return mPeakRssi;
    }

    public ACCESS_OPERATION_STATUS getOpStatus() {
        return mOpStatus;
    }

    public String getMemoryBankData() {
        return mMemoryBankData;
    }

    public boolean isContainsLocationInfo() {
        return LocationInfo != null;
    }
}
