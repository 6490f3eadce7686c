/*
 * Fills the owner's track-info fields for one item and opens dialog 2; title and description
 * always come from the item, while artist, album and year come from trackInfo or are set empty
 * when it is null.
 */
package com.LorbeTix.MusicSince50;

final class Radio113783$16 implements TrackInfoCallback
{
	final Radio113783 owner;
  final AudioItem item;

  Radio113783$16(Radio113783 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);

    Radio113783.clearTrackInfo(owner);

    owner.trackInfoTitle = item.title;

    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Radio113783.refreshTrackInfoViews(owner);

    // The flag is set between refreshTrackInfoViews and updateTrackInfoViews, so only the second
    // call runs with it true.
    owner.showingTrackInfo = true;

    Radio113783.updateTrackInfoViews(owner);
    
    owner.showDialog(2);
  }
}
