/*
 * Fills Radio113827's track-info fields for one audio item once a lookup returns, then opens
 * dialog 2 after closing dialog 3. The title and description always come from the item. Artist,
 * album and year come from the result.
 */
package com.LorbeTix.MusicSince50;

final class Radio113827$16 implements TrackInfoCallback {
    final Radio113827 outer;
    final AudioItem item;

    Radio113827$16(Radio113827 radio, AudioItem audioitem) {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Radio113827.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than null, so the dialog can
        // show the item alone.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio113827.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio113827.access$5400(outer);
        outer.showDialog(2);
    }
}
