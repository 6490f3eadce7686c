/*
 * Callback that swaps dialog 3 for the track-info dialog (id 2) when track info arrives, filling
 * the owner's trackInfo fields from the received TrackInfo and the item.
 */
package com.LorbeTix.MusicSince50;

final class Radio113802$16 implements TrackInfoCallback {
    final Radio113802 this$0;
    final AudioItem item;
    
    Radio113802$16(final Radio113802 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoReceived(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blanked instead of
        // left over from an earlier track; title and description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // The dialog is prepared and flagged as showing, then refreshed, and only then shown.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
