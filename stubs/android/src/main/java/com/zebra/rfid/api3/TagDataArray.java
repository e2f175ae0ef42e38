// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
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
