package com.bririzo.merp.util;

import androidx.annotation.Nullable;

/**
 * One tag read by an RFID reader: its EPC as hex text, the SGTIN decoded from it (null when the
 * EPC is no SGTIN-96) and the signal strength (dBm).
 */
public class RfidTagData {
    private final String mTag;
    private final Sgtin mSgtin;
    private final short mRssi;

    public RfidTagData(String tag, @Nullable Sgtin sgtin, short rssi) {
        mTag = tag;
        mSgtin = sgtin;
        mRssi = rssi;
    }

    public String getTag() {
        return mTag;
    }

    @Nullable
    public Sgtin getSgtin() {
        return mSgtin;
    }

    public short getRssi() {
        return mRssi;
    }

    /**
     * @return the tag as the lists keep it: with its SGTIN when it has one
     */
    public TagData toTagData() {
        return new TagData(mTag, mSgtin);
    }
}
