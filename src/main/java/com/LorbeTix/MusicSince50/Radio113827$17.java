/*
 * Shows track info for one audio item using only its own title and description, clearing artist,
 * album, year and the shoutcast field. Dialog 3 is removed and dialog 2 is shown. Unlike the
 * lookup callback, it calls access$5400 before the fields are filled.
 */
package com.LorbeTix.MusicSince50;

final class Radio113827$17 implements Runnable {
    final Radio113827 outer;
    final AudioItem item;

    Radio113827$17(Radio113827 radio, AudioItem audioitem) {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio113827.access$5200(outer);
        Radio113827.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio113827.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
