/*
 * Fills the Radio113789 track-info fields and shows dialog 2 after removing dialog 3. The title
 * and description always come from the AudioItem. Artist, album and year come from the TrackInfo,
 * or become empty strings when it is null, and the Shoutcast field is always cleared.
 */
package com.LorbeTix.MusicSince50;

final class Radio113789$16 implements com.LorbeTix.MusicSince50.TrackInfoCallback {
    final com.LorbeTix.MusicSince50.Radio113789 this$0;
    final com.LorbeTix.MusicSince50.AudioItem val$item;
    
    Radio113789$16(com.LorbeTix.MusicSince50.Radio113789 radio113789, com.LorbeTix.MusicSince50.AudioItem audioitem) {
        this$0 = radio113789;
        val$item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        com.LorbeTix.MusicSince50.Radio113789.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        com.LorbeTix.MusicSince50.Radio113789.access$5000(this$0);
        // Here access$5400 runs after the fields and the flag are set, whereas Radio113789$17
        // calls it before filling them.
        this$0.showingTrackInfo = true;
        com.LorbeTix.MusicSince50.Radio113789.access$5400(this$0);
        this$0.showDialog(2);
    }
}
