/*
 * Receives a cached file's name and its new cache state.
 */
package com.LorbeTix.MusicSince50;

public interface StatusListener
{
    void onStatusChanged(String filename, CacheItem.CacheState state);
}
