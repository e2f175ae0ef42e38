package com.bririzo.merp.ui.rfid.handler;

import android.view.KeyEvent;

import androidx.lifecycle.DefaultLifecycleObserver;

import kotlin.jvm.functions.Function1;

/**
 * Drives one RFID reader for a screen. The screen adds the handler to its lifecycle (the reader
 * is set up on create, connected on resume and let go on pause/destroy), forwards its key events
 * and hears the results through its {@link RfidListener}.
 */
public interface RfidHandler extends DefaultLifecycleObserver {

    /**
     * Takes the reader's hardware trigger key.
     *
     * @return true if the event was the trigger and is consumed
     */
    boolean dispatchKeyEvent(KeyEvent event);

    /**
     * Disconnects and lets the reader go; the handler is not used afterwards.
     */
    void release();

    /**
     * Starts reading the tags in the field; reads arrive through
     * {@link RfidListener#handleRfidTagData(java.util.List)}.
     */
    void performInventory();

    /**
     * Stops a running inventory.
     */
    void stopInventory();

    /**
     * Writes a new EPC on the tag that has oldEpc.
     *
     * @return true if the tag was written
     */
    boolean writeTagBlocking(String oldEpc, String newEpc);

    /**
     * Starts locating the tag with the given EPC; distances arrive through
     * {@link RfidListener#handleTagRelativeDistance(short)}.
     *
     * @return true if locating started
     */
    boolean startLocateTagBlocking(String epc);

    /**
     * Stops locating.
     *
     * @return true if locating stopped
     */
    boolean stopLocateTagBlocking();

    /**
     * Runs memory operations on one tag while the reader is set up for tag access.
     *
     * @param epc            the tag
     * @param accessPassword the tag's access password (0 for none)
     * @param action         the operations
     * @return what action returned, or null when the reader could not access the tag
     */
    <T> T withTagAccess(String epc, long accessPassword, Function1<? super RfidTagAccess, ? extends T> action);
}
