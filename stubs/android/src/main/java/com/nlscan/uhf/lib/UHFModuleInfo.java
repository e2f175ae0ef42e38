// Stands in for the Newland UHF RFID SDK (com.nlscan.uhf.lib), which no registry serves. Only the members the app
// calls; the device has a UHF module only when a test or run attaches one (UHFManager.attachModule).
package com.nlscan.uhf.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The UHF module: the serial device it is reached through, and the tags in its field.
 */
public class UHFModuleInfo {
    public String serial_path;
    final List<Tag> mTags = new ArrayList<>();

    public UHFModuleInfo(String serialPath) {
        serial_path = serialPath;
    }

    /**
     * Puts a tag into the module's field (a test or run giving the module its tags): its EPC (hex),
     * signal strength (dBm) and kill password.
     */
    public synchronized void putTag(String epc, int rssi, long killPassword) {
        Tag tag = new Tag(rssi);
        byte[] epcBytes = UHFReader.Str2Hex(epc);
        // The reserved bank: kill password (words 0-1), then access password (words 2-3, none).
        tag.mBanks[UHFReader.BANK_TYPE.RESERVED.value()] = UHFReader.Str2Hex(
                String.format(Locale.ROOT, "%08X00000000", killPassword));
        // The EPC bank: CRC word, PC word (EPC length in words in its top 5 bits), then the EPC.
        byte[] epcBank = new byte[4 + epcBytes.length];
        epcBank[2] = (byte) (epcBytes.length / 2 << 3);
        System.arraycopy(epcBytes, 0, epcBank, 4, epcBytes.length);
        tag.mBanks[UHFReader.BANK_TYPE.EPC.value()] = epcBank;
        mTags.add(tag);
    }

    /**
     * @return the EPCs of the tags in the module's field
     */
    public synchronized List<String> getTagIds() {
        List<String> ids = new ArrayList<>();
        for (Tag tag : mTags) {
            ids.add(tag.epc());
        }
        return ids;
    }

    /**
     * A tag: its memory banks (indexed by {@link UHFReader.BANK_TYPE#value()}) and signal strength.
     */
    static final class Tag {
        final int mRssi;
        final byte[][] mBanks = {new byte[8], new byte[4], new byte[0], new byte[0]};

        Tag(int rssi) {
            mRssi = rssi;
        }

        byte[] epcBytes() {
            byte[] bank = mBanks[UHFReader.BANK_TYPE.EPC.value()];
            return Arrays.copyOfRange(bank, 4, bank.length);
        }

        String epc() {
            return UHFReader.Hex2Str(epcBytes());
        }
    }
}
