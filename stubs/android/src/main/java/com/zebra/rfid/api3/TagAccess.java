// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; it stands for a device with no RFID reader attached: no transport finds a reader.
package com.zebra.rfid.api3;

/**
 * Reads, writes and kills tags. A tag must answer in the reader's field; with no reader attached
 * none does.
 */
public class TagAccess {
    private final RFIDReader mReader;

    public TagAccess() {
        this(null);
    }

    TagAccess(RFIDReader reader) {
        mReader = reader;
    }

    private void checkReader() throws OperationFailureException {
        if (mReader == null) {
            throw OperationFailureException.notConnected();
        }
        mReader.checkConnected();
    }

    private static OperationFailureException tagNotFound(String tagId) {
        return new OperationFailureException(RFID_RESULTS.RFID_ACCESS_TAG_NOT_FOUND, "Tag " + tagId + " not found");
    }

    /**
     * Reads a memory bank of every tag in the field; the results arrive as tag reads.
     */
    public void readEvent(ReadAccessParams params, AccessFilter filter, AntennaInfo antennaInfo)
            throws InvalidUsageException, OperationFailureException {
        if (params == null) {
            throw new InvalidUsageException("readEvent", "No read parameters");
        }
        checkReader();
    }

    public TagData readWait(String tagId, ReadAccessParams params, AntennaInfo antennaInfo, boolean useTIDfilter)
            throws InvalidUsageException, OperationFailureException {
        checkReader();
        throw tagNotFound(tagId);
    }

    public void writeWait(String tagId, WriteAccessParams params, AntennaInfo antennaInfo, TagData tagData)
            throws InvalidUsageException, OperationFailureException {
        writeWait(tagId, params, antennaInfo, tagData, true, false);
    }

    public void writeWait(String tagId, WriteAccessParams params, AntennaInfo antennaInfo, TagData tagData,
                          boolean prefilter, boolean useTIDfilter) throws InvalidUsageException, OperationFailureException {
        if (params == null) {
            throw new InvalidUsageException("writeWait", "No write parameters");
        }
        checkReader();
        throw tagNotFound(tagId);
    }

    public void killWait(String tagId, KillAccessParams params, AntennaInfo antennaInfo, boolean prefilter)
            throws InvalidUsageException, OperationFailureException {
        checkReader();
        throw tagNotFound(tagId);
    }

    /**
     * Which words of which memory bank to read, and the access password.
     */
    public class ReadAccessParams {
        private int mCount;
        private int mOffset;
        private MEMORY_BANK mMemoryBank = MEMORY_BANK.MEMORY_BANK_EPC;
        private long mAccessPassword;

        public void setCount(int count) {
            mCount = count;
        }

        public void setOffset(int offset) {
            mOffset = offset;
        }

        public void setMemoryBank(MEMORY_BANK bank) {
            mMemoryBank = bank;
        }

        public void setAccessPassword(long password) {
            mAccessPassword = password;
        }
    }

    /**
     * What to write where, and the access password.
     */
    public class WriteAccessParams {
        private MEMORY_BANK mMemoryBank = MEMORY_BANK.MEMORY_BANK_EPC;
        private int mOffset;
        private int mWriteRetries;
        private String mWriteData;
        private int mWriteDataLength;
        private long mAccessPassword;

        public void setMemoryBank(MEMORY_BANK bank) {
            mMemoryBank = bank;
        }

        public void setOffset(int offset) {
            mOffset = offset;
        }

        public void setWriteRetries(int retries) {
            mWriteRetries = retries;
        }

        public void setWriteData(String data) {
            mWriteData = data;
        }

        public void setWriteDataLength(int length) {
            mWriteDataLength = length;
        }

        public void setAccessPassword(long password) {
            mAccessPassword = password;
        }
    }

    /**
     * The kill password of a kill operation.
     */
    public class KillAccessParams {
        private long mKillPassword;

        public void setKillPassword(long password) {
            mKillPassword = password;
        }
    }
}
