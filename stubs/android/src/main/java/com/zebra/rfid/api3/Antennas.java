// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-antenna settings of a reader (antennas are numbered from 1).
 */
public class Antennas {
    private final RFIDReader mReader;
    /**
     * These in-memory maps are the only place this stub keeps antenna settings, so nothing reaches
     * a device. The SDK instead reads and writes these settings on the connected reader.
     */
    private final Map<Integer, SingulationControl> mSingulation = new HashMap<>();
    private final Map<Integer, AntennaRfConfig> mRfConfigs = new HashMap<>();

    Antennas(RFIDReader reader) {
        mReader = reader;
    }

    private void checkAntenna(int antenna) throws InvalidUsageException {
        if (antenna < 1 || antenna > mReader.ReaderCapabilities.getNumAntennaSupported()) {
            throw new InvalidUsageException("antenna", "No antenna " + antenna);
        }
    }

    public SingulationControl getSingulationControl(int antenna) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        checkAntenna(antenna);
        SingulationControl control = mSingulation.get(antenna);
        return control != null ? control.copy() : new SingulationControl();
    }

    public void setSingulationControl(int antenna, SingulationControl control) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        checkAntenna(antenna);
        mSingulation.put(antenna, control.copy());
    }

    public AntennaRfConfig getAntennaRfConfig(int antenna) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        checkAntenna(antenna);
        AntennaRfConfig config = mRfConfigs.get(antenna);
        return config != null ? config.copy() : new AntennaRfConfig();
    }

    public void setAntennaRfConfig(int antenna, AntennaRfConfig config) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        checkAntenna(antenna);
        if (config.getTransmitPowerIndex() < 0
                || config.getTransmitPowerIndex() >= mReader.ReaderCapabilities.getTransmitPowerLevelValues().length) {
            throw new InvalidUsageException("power", "No transmit power index " + config.getTransmitPowerIndex());
        }
        mRfConfigs.put(antenna, config.copy());
    }

    /**
     * How tags are singulated on an antenna: session, expected population and the inventory
     * action.
     */
    public static class SingulationControl {
        private SESSION mSession = SESSION.SESSION_S0;
        private short mTagPopulation = 100;
        public final SingulationAction Action = new SingulationAction();

        public void setSession(SESSION session) {
            mSession = session;
        }

        public SESSION getSession() {
            return mSession;
        }

        public void setTagPopulation(short population) {
            mTagPopulation = population;
        }

        public short getTagPopulation() {
            return mTagPopulation;
        }

        SingulationControl copy() {
            SingulationControl copy = new SingulationControl();
            copy.mSession = mSession;
            copy.mTagPopulation = mTagPopulation;
            copy.Action.setInventoryState(Action.getInventoryState());
            copy.Action.setSLFlag(Action.getSLFlag());
            return copy;
        }
    }

    /**
     * The inventory state and SL flag a singulation targets.
     */
    public static class SingulationAction {
        private INVENTORY_STATE mInventoryState = INVENTORY_STATE.INVENTORY_STATE_A;
        private SL_FLAG mSlFlag = SL_FLAG.SL_ALL;

        public void setInventoryState(INVENTORY_STATE state) {
            mInventoryState = state;
        }

        public INVENTORY_STATE getInventoryState() {
            return mInventoryState;
        }

        public void setSLFlag(SL_FLAG flag) {
            mSlFlag = flag;
        }

        public SL_FLAG getSLFlag() {
            return mSlFlag;
        }
    }

    /**
     * The RF mode (index into the reader's mode table) and transmit power (index into its power
     * levels) of an antenna.
     */
    public static class AntennaRfConfig {
        private long mRfModeTableIndex;
        private int mTransmitPowerIndex;

        public long getrfModeTableIndex() {
            return mRfModeTableIndex;
        }

        public void setrfModeTableIndex(long index) {
            mRfModeTableIndex = index;
        }

        public int getTransmitPowerIndex() {
            return mTransmitPowerIndex;
        }

        public void setTransmitPowerIndex(int index) {
            mTransmitPowerIndex = index;
        }

        AntennaRfConfig copy() {
            AntennaRfConfig copy = new AntennaRfConfig();
            copy.mRfModeTableIndex = mRfModeTableIndex;
            copy.mTransmitPowerIndex = mTransmitPowerIndex;
            return copy;
        }
    }
}
