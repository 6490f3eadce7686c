/*
 * Tag holder that a lookup fills and TrackInfoCallback receives.
 */
package com.LorbeTix.MusicSince50;

/** The tags of a track; a missing tag is null. */
public class TrackInfo
{
    public String title;
    public String artist;
    public String album;
    public String year;
}
