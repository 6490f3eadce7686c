/*
 * Shows the same track-info dialog as Radio113789$16 for an item that has no TrackInfo. It removes
 * dialog 3, takes the title and description from the AudioItem, clears artist, album, year and
 * Shoutcast, marks track info as showing and opens dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113789$17 implements Runnable {
    final com.LorbeTix.MusicSince50.Radio113789 this$0;
    final com.LorbeTix.MusicSince50.AudioItem val$item;
    
    Radio113789$17(com.LorbeTix.MusicSince50.Radio113789 radio113789, com.LorbeTix.MusicSince50.AudioItem audioitem) {
        this$0 = radio113789;
        val$item = audioitem;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        com.LorbeTix.MusicSince50.Radio113789.access$5200(this$0);
        com.LorbeTix.MusicSince50.Radio113789.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        com.LorbeTix.MusicSince50.Radio113789.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
