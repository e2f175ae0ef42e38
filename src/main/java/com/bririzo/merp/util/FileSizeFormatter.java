package com.bririzo.merp.util;

import java.util.Locale;

/**
 * Writes byte counts for people: "512 B", "1.5 KB", "4.2 MB", "1.1 GB".
 */
public final class FileSizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private FileSizeFormatter() {
    }

    /**
     * @param bytes a size in bytes; negative sizes count as 0
     * @return the size in the largest unit (1024 based) that keeps the number at 1 or more, with
     * one decimal above bytes
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return Math.max(bytes, 0) + " " + UNITS[0];
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", size, UNITS[unit]);
    }
}
