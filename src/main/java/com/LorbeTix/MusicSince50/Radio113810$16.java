/*
 * When track info for an AudioItem arrives, it fills the Radio113810 track-info fields and
 * replaces dialog 3 with dialog 2. Title and description come from the item, and artist, album and
 * year come from trackInfo, or are set blank when it is null. The shoutcast field is always
 * cleared.
 */
package com.LorbeTix.MusicSince50;

final class Radio113810$16 implements TrackInfoCallback {

    final AudioItem item;
    final /* synthetic */ Radio113810 radio;

    Radio113810$16(Radio113810 radio113810, AudioItem item2) {
        radio = radio113810;
        item = item2;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio113810.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio113810.refreshTrackInfo(radio);
        radio.trackInfoShowing = true;
        Radio113810.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
