package com.LorbeTix.MusicSince50;

/** Marks a part that keeps track metadata; AudioCacheService is one. */
public interface MetadataLoader
{
}
