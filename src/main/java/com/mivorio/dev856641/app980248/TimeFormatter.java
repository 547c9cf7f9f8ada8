/*
 * Turns a millisecond count into clock text, dropping the leftover milliseconds.
 */
package com.mivorio.dev856641.app980248;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it: "m:ss", or "h:mm:ss" from one hour.
 */
public class TimeFormatter {

    /**
     * A negative time shows as 0:00.
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Example: 3,725,999 ms is 3725 s, so hours is 1, minutes is 62 % 60 = 2 and seconds
            // is 5, giving "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
