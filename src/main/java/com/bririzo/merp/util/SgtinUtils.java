package com.bririzo.merp.util;

import androidx.annotation.Nullable;

import java.math.BigInteger;

/**
 * Decodes the SGTIN-96 EPC scheme (EPC Tag Data Standard).
 */
public final class SgtinUtils {

    private static final int SGTIN_96_HEADER = 0x30;
    private static final int SGTIN_96_HEX_LENGTH = 24;
    /**
     * Per partition value: bits and digits of the company prefix, bits and digits of the item
     * reference (with indicator digit).
     */
    private static final int[][] PARTITIONS = {
            {40, 12, 4, 1},
            {37, 11, 7, 2},
            {34, 10, 10, 3},
            {30, 9, 14, 4},
            {27, 8, 17, 5},
            {24, 7, 20, 6},
            {20, 6, 24, 7},
    };

    private SgtinUtils() {
    }

    /**
     * @param tag EPC as hex text
     * @return the SGTIN the EPC holds, or null when it is no valid SGTIN-96
     */
    @Nullable
    public static Sgtin rfidTagToSgtin(String tag) {
        if (tag == null) {
            return null;
        }
        String hex = tag.trim();
        if (hex.length() != SGTIN_96_HEX_LENGTH) {
            return null;
        }
        BigInteger value;
        try {
            value = new BigInteger(hex, 16);
        } catch (NumberFormatException e) {
            return null;
        }
        int header = bits(value, 0, 8).intValue();
        if (header != SGTIN_96_HEADER) {
            return null;
        }
        int filter = bits(value, 8, 3).intValue();
        int partition = bits(value, 11, 3).intValue();
        if (partition >= PARTITIONS.length) {
            return null;
        }
        int[] p = PARTITIONS[partition];
        BigInteger company = bits(value, 14, p[0]);
        BigInteger item = bits(value, 14 + p[0], p[2]);
        long serial = bits(value, 14 + p[0] + p[2], 38).longValue();
        String companyText = pad(company, p[1]);
        String itemText = pad(item, p[3]);
        if (companyText == null || itemText == null) {
            return null;
        }
        return new Sgtin(filter, companyText, itemText, serial);
    }

    /**
     * Bits of a 96-bit value counted from its most significant bit.
     */
    private static BigInteger bits(BigInteger value, int start, int length) {
        int shift = 96 - start - length;
        return value.shiftRight(shift).and(BigInteger.ONE.shiftLeft(length).subtract(BigInteger.ONE));
    }

    /**
     * The number with leading zeros to the given digits; null when it has more digits.
     */
    private static String pad(BigInteger number, int digits) {
        String text = number.toString();
        if (text.length() > digits) {
            return null;
        }
        StringBuilder padded = new StringBuilder();
        for (int i = text.length(); i < digits; i++) {
            padded.append('0');
        }
        return padded.append(text).toString();
    }
}
