/*
 * Runnable that removes dialog 3, calls access$5200 and access$5400, fills the owning
 * Radio113823's track info with the item's title and description only, leaving artist, album, year
 * and Shoutcast empty, then sets showingTrackInfo and shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113823$17 implements Runnable
{
  final Radio113823 this$0;
  final AudioItem val$item;

  Radio113823$17(Radio113823 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio113823.access$5200(this$0);
    Radio113823.access$5400(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio113823.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
