// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;

/**
 * What a reader does: inventory, tag access, locating, prefilters, and the buffer of the tag reads
 * they bring (empty while no tag answers).
 */
public class Actions {
    private final RFIDReader mReader;
    private final List<TagData> mReadBuffer = new ArrayList<>();

    public final PreFilters PreFilters;
    public final TagAccess TagAccess;
    public final Inventory Inventory;
    public final TagLocationing TagLocationing;

    Actions(RFIDReader reader) {
        mReader = reader;
        PreFilters = new PreFilters(reader);
        TagAccess = new TagAccess(reader);
        Inventory = new Inventory(reader);
        TagLocationing = new TagLocationing(reader);
    }

    /**
     * Adds reads to the buffer and tells the listeners.
     */
    void addReads(List<TagData> reads) {
        synchronized (mReadBuffer) {
            mReadBuffer.addAll(reads);
        }
        mReader.Events.notifyRead();
    }

    /**
     * Takes up to count reads from the buffer; null when it holds none.
     */
    public TagDataArray getReadTagsEx(int count) {
        TagData[] tags = getReadTags(count);
        return tags != null ? new TagDataArray(tags) : null;
    }

    /**
     * Takes up to count reads from the buffer; null when it holds none.
     */
    public TagData[] getReadTags(int count) {
        synchronized (mReadBuffer) {
            if (mReadBuffer.isEmpty() || count <= 0) {
                return null;
            }
            int n = Math.min(count, mReadBuffer.size());
            List<TagData> taken = new ArrayList<>(mReadBuffer.subList(0, n));
            mReadBuffer.subList(0, n).clear();
            return taken.toArray(new TagData[0]);
        }
    }
}
