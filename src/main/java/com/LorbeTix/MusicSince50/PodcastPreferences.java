/*
 * Always returns PlayerType.STREAM; the context argument is never read.
 */
package com.LorbeTix.MusicSince50;

import android.content.Context;

/** The player preferences; this app only streams. */
public final class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
