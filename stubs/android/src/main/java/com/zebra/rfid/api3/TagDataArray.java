// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; it stands for a device with no RFID reader attached: no transport finds a reader.
package com.zebra.rfid.api3;

/**
 * A chunk of tag reads taken from a reader's buffer.
 */
public class TagDataArray {
    private final TagData[] mTags;

    public TagDataArray(TagData[] tags) {
        mTags = tags;
    }

    public TagData[] getTags() {
        return mTags;
    }

    public int getLength() {
        return mTags != null ? mTags.length : 0;
    }
}
