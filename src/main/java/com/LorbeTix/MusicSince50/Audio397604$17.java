/*
 * Handles a finished track lookup for one AudioItem: removes dialog 3, fills the activity's
 * track-info fields and shows dialog 2. Title and description come from the item. Artist, album
 * and year come from trackInfo, or are empty strings when it is null. The Shoutcast field is
 * always cleared.
 */
package com.LorbeTix.MusicSince50;

final class Audio397604$17 implements TrackInfoCallback {
  final Audio397604 this$0;
  final AudioItem val$a;
  
  Audio397604$17(final Audio397604 this$0, final AudioItem val$a) {
    this.this$0=this$0;
    this.val$a=val$a;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audio397604.access$5300(this$0);
    this$0.trackInfoTitle=val$a.title;
    if(trackInfo!=null) {
      this$0.trackInfoArtist=trackInfo.artist;
      this$0.trackInfoAlbum=trackInfo.album;
      this$0.trackInfoYear=trackInfo.year;
    }
    else {
      this$0.trackInfoArtist="";
      this$0.trackInfoAlbum="";
      this$0.trackInfoYear="";
    }
    this$0.trackInfoShoutcast="";
    this$0.trackInfoDescription=val$a.description;
    Audio397604.access$5100(this$0);
    this$0.showingTrackInfo=true;
    Audio397604.access$5500(this$0);
    this$0.showDialog(2);
  }
}
