// Stands in for the Newland UHF RFID SDK (com.nlscan.uhf.lib), which no registry serves. Only the members the app
// calls; the device has a UHF module only when a test or run attaches one (UHFManager.attachModule).
package com.nlscan.uhf.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tag read, as the UHF service broadcasts it: the EPC bytes and the signal strength (dBm).
 */
public class TagInfo implements Parcelable {
    public byte[] EpcId;
    public int RSSI;

    public TagInfo() {
    }

    public TagInfo(byte[] epcId, int rssi) {
        EpcId = epcId;
        RSSI = rssi;
    }

    protected TagInfo(Parcel in) {
        EpcId = in.createByteArray();
        RSSI = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(EpcId);
        dest.writeInt(RSSI);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TagInfo> CREATOR = new Creator<TagInfo>() {
        @Override
        public TagInfo createFromParcel(Parcel in) {
            return new TagInfo(in);
        }

        @Override
        public TagInfo[] newArray(int size) {
            return new TagInfo[size];
        }
    };
}
