package com.bririzo.merp.ui.rfid.handler;

import com.bririzo.merp.util.RfidTagData;

import java.util.List;

/**
 * Hears what an {@link RfidHandler} reports. Calls may come on any thread.
 */
public interface RfidListener {

    /**
     * The reader's trigger was pressed (true) or released (false).
     */
    void handleTriggerPress(boolean pressed);

    /**
     * The reader is connected and set up.
     */
    void connected();

    /**
     * The reader went away.
     */
    void disconnected();

    /**
     * Tags read by an inventory.
     */
    void handleRfidTagData(List<RfidTagData> tags);

    /**
     * How near the located tag is: 0 (far) to 100 (at the reader).
     */
    void handleTagRelativeDistance(short distance);
}
