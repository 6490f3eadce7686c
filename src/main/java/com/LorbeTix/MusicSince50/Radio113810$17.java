/*
 * Shows dialog 2 for an AudioItem without any looked-up info. After removing dialog 3 and clearing
 * the fields, it sets title and description from the item and blanks artist, album, year and
 * shoutcast. Unlike the track-info callback, it calls prepareTrackInfoDialog before setting these
 * fields.
 */
package com.LorbeTix.MusicSince50;

final class Radio113810$17 implements Runnable {

    final AudioItem item;
    final /* synthetic */ Radio113810 radio;

    Radio113810$17(Radio113810 radio113810, AudioItem item2) {
        radio = radio113810;
        item = item2;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio113810.clearTrackInfo(radio);
        Radio113810.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio113810.refreshTrackInfo(radio);
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
