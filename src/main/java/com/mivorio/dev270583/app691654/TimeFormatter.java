/*
 * Turns a playback time into a short text label.
 */
package com.mivorio.dev270583.app691654;

import java.util.Locale;

/**
 * Formats a playback position.
 */
public final class TimeFormatter {
    /**
     * Milliseconds as m:ss; an unknown (negative) position is 0:00.
     */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        // Minutes are not capped at 59, so 3725000 ms gives 62:05; the US locale keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
