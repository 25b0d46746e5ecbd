/*
 * Turns milliseconds into clock text; integer division drops the part of a second, so 999 gives
 * "0:00".
 */
package com.solrorix.tilawahbelajar;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public class TimeFormatter {

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. Example: 65000 gives "1:05".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        // Example: 3725000 is 3725 s, or 1 h 2 min 5 s, which gives "1:02:05".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
