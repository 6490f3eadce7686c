/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description.
 */
package com.LorbeTix.MusicSince50;

final class Audio397810$18 implements Runnable {
    final Audio397810 this$0;
    final AudioItem val$item;
    
    Audio397810$18(Audio397810 audio897810, AudioItem audioitem) 
    {
    	  this.this$0 = audio897810;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio397810.access$5300(this$0);
        // Unlike the TrackInfoCallback path, access$5500 runs here before any field is set or the
        // flag is raised.
        Audio397810.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Artist, album, year and shoutcast are blanked, so nothing from an earlier track stays in
        // the fields.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio397810.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
