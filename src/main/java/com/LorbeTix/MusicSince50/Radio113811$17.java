/*
 * Runnable that fills the Radio113811 track-info fields for one AudioItem with no looked-up data,
 * leaving artist, album, year and the shoutcast field empty, then shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113811$17
implements Runnable {
    final Radio113811 this$0;
    final AudioItem val$item;

    Radio113811$17(Radio113811 radio, AudioItem audioItem) {
        this$0 = radio;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio113811.access$5200(this$0);
        // Unlike the callback in Radio113811$16, access$5400 runs here before the fields are set
        // and before showingTrackInfo becomes true.
        Radio113811.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio113811.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
