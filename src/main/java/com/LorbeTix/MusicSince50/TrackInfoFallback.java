/*
 * Shows track-info dialog 2 for an item using only the item's own title and description, with
 * artist, album, year and shoutcast set to empty strings.
 */
package com.LorbeTix.MusicSince50;

final class TrackInfoFallback implements Runnable {
    final Radio113781 owner;
    final AudioItem item;

    TrackInfoFallback(final Radio113781 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.clearTrackInfoState();
        // Here the dialog is prepared before the fields are set, whereas TrackInfoLoadedCallback
        // prepares it only after refreshing.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
