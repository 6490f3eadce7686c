/*
 * Shows the track-info dialog for an item with only its title and description, blanking artist,
 * album, year and the Shoutcast field.
 */
package com.LorbeTix.MusicSince50;

final class Radio113794$17
implements Runnable {
    final Radio113794 radio;
    final AudioItem item;

    Radio113794$17(Radio113794 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio113794.clearTrackInfoDisplay(this.radio);
        // Unlike the callback in Radio113794$16, the state refresh runs here before
        // showingTrackInfo is set true.
        Radio113794.refreshTrackInfoState(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio113794.applyTrackInfoToViews(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
