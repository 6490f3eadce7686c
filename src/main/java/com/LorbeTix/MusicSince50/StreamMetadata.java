/*
 * Mutable holder that RemoteInfoTask.parse fills, plus one shared instance with default values for
 * failed loads.
 */
package com.LorbeTix.MusicSince50;

/** A SHOUTcast station's status line: listeners, whether it is on the air, bitrate and the song playing. */
public class StreamMetadata
{
    /**
     * Every empty() call returns this one object, with all numbers 0 and an empty title.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    /** 1 while the station is on the air. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
