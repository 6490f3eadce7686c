/*
 * Receives a tag lookup's result, clears the lookup state on audio and shows track-info dialog 2
 * with the item's title, description and whatever tags were found.
 */
package com.LorbeTix.MusicSince50;

/** Shows the tags that were read for a file of Audio396550. */
final class AssetInfoCallback implements TrackInfoCallback {
    final Audio396550 audio;
    final AudioItem item;

    AssetInfoCallback(final Audio396550 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Both are cleared first, marking no lookup in progress before the dialog appears.
        audio.trackInfoTask = null;
        audio.gettingTrackInfoItem = null;
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        // A null trackInfo gives empty artist, album and year instead of earlier values.
        audio.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        audio.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        audio.trackInfoYear = trackInfo != null ? trackInfo.year : "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll is reset to 0 so each result opens at its top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
