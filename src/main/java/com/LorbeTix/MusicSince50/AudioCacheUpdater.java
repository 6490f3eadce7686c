/*
 * Handles only the SET_DOWNLOADED action and answers with a broadcast ending in SAVED or ERROR
 * that repeats all of the request's extras.
 */
package com.LorbeTix.MusicSince50;

import android.content.Intent;

import java.io.File;

/**
 * Marks a track downloaded in a cache file other than the one AudioCacheService has open: loads
 * that file (or its registered map), keeps the downloaded file in it and saves it.
 */
public class AudioCacheUpdater extends ForegroundIntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !"com.LorbeTix.MusicSince50.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.KEY");
        String path = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.PATH");
        String result;
        try {
            File file = getFileStreamPath(filename);
            // A registered map is used first, so the change also reaches the map in memory;
            // otherwise the file is loaded, or an empty map is made when there is no file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getDefaultMaxSize(), null);
            }
            // Any exception up to and including save reports ERROR; the file is written only by
            // the last step.
            map.setPendingPath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
            result = "SAVED";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.LorbeTix.MusicSince50.AudioCacheUpdater.broadcast." + result);
        // Receivers get the cache file name, key and path back with the result.
        done.putExtras(intent);
        broadcast(done);
    }
}
