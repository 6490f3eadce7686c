/*
 * Receives the result of a remote info download for one audio item. A success passes the metadata
 * to Audio397116.showTrackInfo for that item; an error with id -3 or -1 stores the returned HTML
 * in lastBadHtml, and any other id is ignored.
 */
package com.LorbeTix.MusicSince50;

final class DownloadCallback implements RemoteInfoTask.LoadCallback {
    final Audio397116 audio;
    final AudioItem item;
    
    DownloadCallback(final Audio397116 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(final StreamMetadata metaData) {
        Audio397116.showTrackInfo(audio, item, metaData);
    }

    @Override
    public final void onDownloadError(final String html, final int id) {
        switch (id) {
        case -3:
        case -1:
            audio.lastBadHtml = html;
            break;
        }
    }
}
