/*
 * Shows a track-info lookup result for one item in dialog 2 on the owner. Title and description
 * always come from the item; artist, album and year come from the result, or are set to empty
 * strings when the result is null. The shoutcast field is always cleared, and showingTrackInfo is
 * set before the dialog is prepared and shown.
 */
package com.LorbeTix.MusicSince50;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio113781 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(final Radio113781 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // In case a dialog exists, remove it
        owner.removeDialog(3);

        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared only after the fields are set and refreshed, just before
        // showDialog.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
