package com.bririzo.merp.ui.rfid.handler;

import androidx.annotation.Nullable;

/**
 * Memory operations on one tag, given by {@link RfidHandler#withTagAccess}.
 */
public interface RfidTagAccess {

    /**
     * @return the tag's kill password, or null when it could not be read
     */
    @Nullable
    Long readKillPassword();

    /**
     * @return true if the kill password was written
     */
    boolean writeKillPassword(long killPassword);

    /**
     * Kills the tag for good.
     *
     * @return true if the tag was killed
     */
    boolean kill(long killPassword);
}
