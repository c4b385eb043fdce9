/*
 * Turns a millisecond count into clock-style text, with a single static method shared by every
 * position and duration label.
 */
package com.calmenix.clearmind.nature;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour up.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int milliseconds) {
        // Negative values count as 0, and the part below one second is dropped: 3,725,999 ms gives
        // 3725 s, which is 1 h, 2 min and 5 s, shown as "1:02:05".
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        // Locale.US keeps the digits ASCII whatever the device locale.
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
