/*
 * Clamps a millisecond count at zero and splits it into clock fields, so any negative input reads
 * as 0:00.
 */
package com.fenvavio.songmoiradellatorrenew;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour up.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        // Example: 3725000 ms is 3725 s, which is 1 hour, giving 1:02:05, while 59999 ms has no
        // hour and gives 0:59.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
