/*
 * Opens the asset span a descriptor names in MediaMetadataRetriever, reads its tags in the
 * background and hands the TrackInfo, or null on failure, to the callback.
 */
package com.LorbeTix.MusicSince50;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled track. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read; the offset and length limit reading to the asset's bytes
            // within the file that holds it.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return FetchTrackInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            FetchTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
