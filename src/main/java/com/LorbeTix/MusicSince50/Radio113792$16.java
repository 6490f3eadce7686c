/*
 * Handles loaded track info for one AudioItem: it removes dialog 3, fills the activity's trackInfo
 * fields, then shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

/* class Radio113792.16:
 *    implements TrackInfoCallback
 */
final class Radio113792$16 implements TrackInfoCallback
{
	final Radio113792 activity;
	final AudioItem item;
	
	Radio113792$16(Radio113792 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		Radio113792.access$5200(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// Title and description always come from the item. A null trackInfo blanks artist, album
		// and year, so values from an earlier track are not kept.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Radio113792.access$5000(this.activity);
		this.activity.showingTrackInfo = true;
		Radio113792.access$5400(this.activity);
		this.activity.showDialog(2);
	}
}
