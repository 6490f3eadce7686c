/*
 * Track-info callback for one item: it closes dialog 3, fills the radio's trackInfo fields from
 * the item and the result, pushes them to the views and opens dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113794$16
implements TrackInfoCallback {
    final Radio113794 radio;
    final AudioItem item;

    Radio113794$16(Radio113794 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio113794.clearTrackInfoDisplay(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog with artist, album and year blank; title and
        // description always come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio113794.applyTrackInfoToViews(this.radio);
        this.radio.showingTrackInfo = true;
        // refreshTrackInfoState runs after showingTrackInfo is set true, so it sees the dialog as
        // showing.
        Radio113794.refreshTrackInfoState(this.radio);
        this.radio.showDialog(2);
    }
}
