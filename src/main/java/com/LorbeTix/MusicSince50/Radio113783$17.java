/*
 * Shows dialog 2 for one item with only its title and description, leaving the artist, album, year
 * and shoutcast fields empty.
 */
package com.LorbeTix.MusicSince50;

final class Radio113783$17 implements Runnable
{
	final Radio113783 owner;
  final AudioItem item;

  Radio113783$17(Radio113783 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);

    Radio113783.clearTrackInfo(owner);
    // The views are updated right after clearing, before the fields are refilled; only
    // refreshTrackInfoViews runs on the new values.
    Radio113783.updateTrackInfoViews(owner);

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Radio113783.refreshTrackInfoViews(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
