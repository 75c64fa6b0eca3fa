/*
 * Converts milliseconds to a clock string, truncating to whole seconds: 65000 gives "1:05",
 * 3725000 gives "1:02:05", and negative input gives "0:00".
 */
package com.mivorio.dev614087.app990880;

import java.util.Locale;

/**
 * Formats playback times as "m:ss", or "h:mm:ss" from one hour.
 */
public final class TimeFormatter {

    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        // Minutes wrap at 60 because whole hours are shown in their own field.
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
