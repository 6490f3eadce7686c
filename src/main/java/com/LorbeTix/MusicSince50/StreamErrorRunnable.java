/*
 * Fills Audio396550's track-info fields from the item alone and swaps dialog 3 for dialog 2.
 */
package com.LorbeTix.MusicSince50;

/** Shows an item of Audio396550 whose file could not be read: its own title and description only. */
final class StreamErrorRunnable implements Runnable {
    final Audio396550 audio;
    final AudioItem item;

    StreamErrorRunnable(final Audio396550 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Every field is set directly, with no resetTrackInfo call, so each one must be
        // overwritten here.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Raised only after every field is set.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
