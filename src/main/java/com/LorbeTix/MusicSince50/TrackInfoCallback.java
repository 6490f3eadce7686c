/*
 * Radio113790TrackInfoCallback implements this and blanks artist, album and year on null.
 */
package com.LorbeTix.MusicSince50;

/** Gets the tags a track-info task read, or null when it read none. */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo info);
}
