/*
 * Handles a fetched TrackInfo for one item: it removes dialog 3, fills the owner's track-info
 * fields and then shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Audio397810$17 implements TrackInfoCallback {
    final Audio397810 this$0;
    final AudioItem val$item;
    
    Audio397810$17(Audio397810 audio897810, AudioItem audioitem) 
    {
    	  this.this$0 = audio897810;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio397810.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo blanks artist, album and year instead of failing, so the dialog still
        // shows the item's own title and description.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio397810.access$5100(this$0);
        this$0.showingTrackInfo = true;
        // Here access$5500 runs after showingTrackInfo is set, just before dialog 2 is shown.
        Audio397810.access$5500(this$0);
        this$0.showDialog(2);
    }
}
