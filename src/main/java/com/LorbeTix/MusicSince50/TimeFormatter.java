/*
 * Formats a playback time in whole minutes and seconds: 185000 gives "3:05" and any negative value
 * gives "0:00".
 */
package com.LorbeTix.MusicSince50;

import java.util.Locale;

public final class TimeFormatter
{
    /** Milliseconds as "m:ss". */
    public static String format(int ms)
    {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
