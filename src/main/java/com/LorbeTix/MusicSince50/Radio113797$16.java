/*
 * Fills the radio object's track-info fields from a lookup result for one audio item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113797$16
    implements TrackInfoCallback {

    final Radio113797 outer;
    final AudioItem item;
    Radio113797$16(Radio113797 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Radio113797.access$5200(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, while
        // title and description still come from the item.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio113797.access$5000(this.outer);
        // The flag is set before the last helper call and showDialog, so both run with the track
        // info already marked as showing.
        this.outer.showingTrackInfo = true;
        Radio113797.access$5400(this.outer);
        this.outer.showDialog(2);
    }
}
