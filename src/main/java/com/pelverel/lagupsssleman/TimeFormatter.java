package com.pelverel.lagupsssleman;

import java.util.Locale;

/** Formats player positions and durations. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on. Negative values give "0:00". For
     * example 61500 gives "1:01" and 3723000 gives "1:02:03".
     */
    public static String format(int millis) {
        int seconds = millis > 0 ? millis / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
