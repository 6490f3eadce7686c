/*
 * A mutable record of one track's cache state, NONE by default, with one shared empty instance.
 */
package com.LorbeTix.MusicSince50;

/** What the audio cache knows of one track: its file, whether that file is kept, and its state. */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every caller of empty() gets this same object, so a change to its public fields is seen by
     * all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The downloaded file is present and kept. */
    public boolean pinned;
    /** The file's name in the cache directory. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int size;

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
