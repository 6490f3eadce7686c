/*
 * Fills the Radio113811 track-info fields for one AudioItem when track info arrives, then removes
 * dialog 3 and shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113811$16
implements TrackInfoCallback {
    final Radio113811 this$0;
    final AudioItem val$item;

    Radio113811$16(Radio113811 radio, AudioItem audioItem) {
        this$0 = radio;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Radio113811.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item
        // don't carry over; title and description always come from the item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio113811.access$5000(this$0);
        // showingTrackInfo is set before access$5400 and showDialog(2) run.
        this$0.showingTrackInfo = true;
        Radio113811.access$5400(this$0);
        this$0.showDialog(2);
    }
}
