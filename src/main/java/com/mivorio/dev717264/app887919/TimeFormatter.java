/*
 * Formats milliseconds as m:ss and shows negative times as 0:00.
 */
package com.mivorio.dev717264.app887919;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, for example 75500 gives "1:15".
 */
public class TimeFormatter {
    public static String format(int ms) {
        // The service reports -1 for an unknown position or duration.
        if (ms < 0)
            return "0:00";

        final int seconds = ms / 1000;
        // Minutes are not wrapped into hours, so 3600000 gives 60:00; integer division drops
        // partial seconds, so 999 gives 0:00.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
