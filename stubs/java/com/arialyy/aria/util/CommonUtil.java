package com.arialyy.aria.util;

import java.util.Locale;

/**
 * Stand-in for the downloader library (com.arialyy.aria): formatting helpers.
 */
public class CommonUtil {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** One decimal and a unit: 0 gives "0.0B", 1536 gives "1.5KB". */
    public static String formatFileSize(long size) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, UNITS[unit]);
    }
}
