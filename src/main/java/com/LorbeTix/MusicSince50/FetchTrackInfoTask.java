/*
 * Opens a web address with MediaMetadataRetriever in the background and copies its title, artist,
 * album and year into a TrackInfo. After the task ends, that result, or null on failure, is handed
 * to the callback.
 */
package com.LorbeTix.MusicSince50;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track on the web. */
public class FetchTrackInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public FetchTrackInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first address is read, and it is opened with no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * Each field is null when the source lacks that tag.
     */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        // A failure while releasing is swallowed, so it never replaces the value that
        // doInBackground returns.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing more to free
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
