// Stands in for the Newland UHF RFID SDK (com.nlscan.uhf.lib), which no registry serves. Only the members the app
// calls; the device has a UHF module only when a test or run attaches one (UHFManager.attachModule).
package com.nlscan.uhf.lib;

import java.util.Locale;

/**
 * Hex helpers and the constants of the UHF reader.
 */
public class UHFReader {

    /**
     * Memory banks of a tag.
     */
    public enum BANK_TYPE {
        RESERVED(0), EPC(1), TID(2), USER(3);

        private final int mValue;

        BANK_TYPE(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }

    /**
     * Result of a reader call.
     */
    public enum READER_STATE {
        OK_ERR, IO_ERR, INVALID_PARA, CMD_FAILED, NO_TAG_ERR, NOT_CONNECTED_ERR
    }

    /**
     * Parses hex text ("0A1B") into bytes; null for text that is not whole bytes of hex.
     */
    public static byte[] Str2Hex(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Bytes as upper-case hex text.
     */
    public static String Hex2Str(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return text.toString();
    }

    /**
     * Bytes as upper-case hex text.
     */
    public static String bytes_Hexstr(byte[] bytes) {
        return Hex2Str(bytes);
    }
}
