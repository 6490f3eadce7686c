/*
 * Callback for a finished track info lookup that removes dialog 3, calls access$5200 and fills the
 * owning Radio113823's trackInfo fields, then shows dialog 2. A null result leaves artist, album
 * and year empty; Shoutcast is always cleared, and the title and description come from the
 * captured item. showingTrackInfo is set before access$5400 and showDialog run.
 */
package com.LorbeTix.MusicSince50;

/**
 * Shows the track info once it has been loaded, with empty fields when none
 * was found.
 */
final class Radio113823$16 implements TrackInfoCallback
{
  final Radio113823 this$0;
  final AudioItem val$item;

  Radio113823$16(Radio113823 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Radio113823.access$5200(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio113823.access$5000(this$0);
    this$0.showingTrackInfo = true;
    Radio113823.access$5400(this$0);
    this$0.showDialog(2);
  }
}
