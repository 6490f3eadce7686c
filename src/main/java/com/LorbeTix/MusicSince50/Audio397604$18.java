/*
 * Shows dialog 2 with only the AudioItem's title and description, clearing artist, album, year and
 * Shoutcast. Unlike the lookup callback, it calls access$5500 before the fields are set.
 */
package com.LorbeTix.MusicSince50;

final class Audio397604$18 implements Runnable {
  final Audio397604 this$0;
  final AudioItem val$a;
  
  Audio397604$18(final Audio397604 this$0, final AudioItem val$a) {
    this.this$0=this$0;
    this.val$a=val$a;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio397604.access$5300(this$0);
    Audio397604.access$5500(this$0);
    this$0.trackInfoTitle=val$a.title;
    this$0.trackInfoArtist="";
    this$0.trackInfoAlbum="";
    this$0.trackInfoYear="";
    this$0.trackInfoShoutcast="";
    this$0.trackInfoDescription=val$a.description;
    Audio397604.access$5100(this$0);
    this$0.showingTrackInfo=true;
    this$0.showDialog(2);
  }
}
