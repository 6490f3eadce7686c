/*
 * Runs on an IntentService worker, one intent at a time: the file named by the FILENAME extra is
 * read from the app's private files, its map is registered with AudioCacheService, and a local
 * broadcast reports the result.
 */
package com.LorbeTix.MusicSince50;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/** Reads a saved audio cache file, registers its map with AudioCacheService and says how it went. */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FILENAME");
        String result;
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
                result = "LOADED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        // The outcome is the action's suffix, for example AudioCacheLoader.broadcast.LOADED, so a
        // receiver can filter on one result.
        Intent done = new Intent("com.LorbeTix.MusicSince50.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.LorbeTix.MusicSince50.extra.FILENAME", filename);
        // The flag is only passed through, defaulting to false, for the receiver to act on.
        done.putExtra("com.LorbeTix.MusicSince50.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.LorbeTix.MusicSince50.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
