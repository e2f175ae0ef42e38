// Stands in for the Zebra RFID API3 SDK (com.zebra.rfid.api3), which no registry serves. Only the members the app
// calls; a reader is reachable only when a test or run attaches one (Readers.attachReader).
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads, writes and kills tags. A tag must be in the reader's field to answer.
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
        // Every tag in the field is reported with only its id and signal strength and no memory
        // bank data, whatever bank, offset or filter is given, unlike the SDK, which reads the
        // requested words of each tag and reports them as memory bank data.
        List<TagData> reads = new ArrayList<>();
        synchronized (mReader) {
            for (Map.Entry<String, Short> tag : mReader.mTags.entrySet()) {
                reads.add(new TagData(tag.getKey(), tag.getValue(), null, null, null));
            }
        }
        mReader.Actions.addReads(reads);
    }

    public TagData readWait(String tagId, ReadAccessParams params, AntennaInfo antennaInfo, boolean useTIDfilter)
            throws InvalidUsageException, OperationFailureException {
        checkReader();
        synchronized (mReader) {
            Long killPassword = mReader.mKillPasswords.get(tagId);
            if (killPassword == null) {
                throw tagNotFound(tagId);
            }
            // Only word 0 of the reserved bank yields data: the kill password as eight hex digits,
            // so a password of 0x1234 reads as "00001234". Any other bank or offset gives null
            // data, and the word count and access password are ignored, whereas a real tag returns
            // the words asked for.
            String data = params.mMemoryBank == MEMORY_BANK.MEMORY_BANK_RESERVED && params.mOffset == 0
                    ? String.format(Locale.ROOT, "%08X", killPassword) : null;
            return new TagData(tagId, mReader.mTags.get(tagId), ACCESS_OPERATION_STATUS.ACCESS_SUCCESS, data, null);
        }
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
        synchronized (mReader) {
            Long killPassword = mReader.mKillPasswords.get(tagId);
            if (killPassword == null) {
                throw tagNotFound(tagId);
            }
            // Only two writes have an effect here. The EPC bank at word 2, where the EPC starts,
            // renames the tag and keeps its RSSI and kill password; the reserved bank at word 0
            // replaces the kill password with the data read as hex. Any other write succeeds and
            // changes nothing, and retries and the access password are ignored.
            if (params.mMemoryBank == MEMORY_BANK.MEMORY_BANK_EPC && params.mOffset == 2) {
                Short rssi = mReader.mTags.remove(tagId);
                mReader.mKillPasswords.remove(tagId);
                mReader.mTags.put(params.mWriteData, rssi);
                mReader.mKillPasswords.put(params.mWriteData, killPassword);
            } else if (params.mMemoryBank == MEMORY_BANK.MEMORY_BANK_RESERVED && params.mOffset == 0) {
                mReader.mKillPasswords.put(tagId, Long.parseLong(params.mWriteData, 16));
            }
        }
    }

    public void killWait(String tagId, KillAccessParams params, AntennaInfo antennaInfo, boolean prefilter)
            throws InvalidUsageException, OperationFailureException {
        checkReader();
        synchronized (mReader) {
            Long killPassword = mReader.mKillPasswords.get(tagId);
            if (killPassword == null) {
                throw tagNotFound(tagId);
            }
            // A tag whose kill password is zero cannot be killed, nor one given another password.
            if (killPassword == 0 || params.mKillPassword != killPassword) {
                throw new OperationFailureException(RFID_RESULTS.RFID_API_PARAM_ERROR, "Tag " + tagId + " not killed");
            }
            mReader.mTags.remove(tagId);
            mReader.mKillPasswords.remove(tagId);
        }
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
