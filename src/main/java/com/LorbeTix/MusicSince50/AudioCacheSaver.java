/*
 * The outcome is a broadcast action ending in SAVED, ERROR or CANCELLED, carrying the file name.
 */
package com.LorbeTix.MusicSince50;

import android.content.Intent;

/** Writes the audio cache map registered under a file name to that file, in the foreground. */
public class AudioCacheSaver extends ForegroundIntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent sends no broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.LorbeTix.MusicSince50.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            // With no registered map the file is left as it is.
            result = "CANCELLED";
        } else {
            try {
                // save replaces the file's whole content.
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.LorbeTix.MusicSince50.AudioCacheSaver.broadcast." + result);
        done.putExtra("com.LorbeTix.MusicSince50.extra.FILENAME", filename);
        broadcast(done);
    }
}
