// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

/**
 * A reader's settings. Every call needs a connected reader.
 */
public class Config {
    private final RFIDReader mReader;
    private BEEPER_VOLUME mBeeperVolume = BEEPER_VOLUME.HIGH_BEEP;
    private StartTrigger mStartTrigger = new StartTrigger();
    private StopTrigger mStopTrigger = new StopTrigger();
    private int mAccessOperationWaitTimeout;
    private DYNAMIC_POWER_OPTIMIZATION mDpoState = DYNAMIC_POWER_OPTIMIZATION.ENABLE;

    public final Antennas Antennas;

    Config(RFIDReader reader) {
        mReader = reader;
        Antennas = new Antennas(reader);
    }

    public void setBeeperVolume(BEEPER_VOLUME volume) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mBeeperVolume = volume;
    }

    public void setStartTrigger(StartTrigger trigger) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mStartTrigger = trigger;
    }

    public void setStopTrigger(StopTrigger trigger) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mStopTrigger = trigger;
    }

    public void setAccessOperationWaitTimeout(int timeout) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mAccessOperationWaitTimeout = timeout;
    }

    public DYNAMIC_POWER_OPTIMIZATION getDPOState() throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        return mDpoState;
    }

    public void setDPOState(DYNAMIC_POWER_OPTIMIZATION state) throws InvalidUsageException, OperationFailureException {
        mReader.checkConnected();
        mDpoState = state;
    }
}
