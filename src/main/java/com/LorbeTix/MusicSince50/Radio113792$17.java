/*
 * Shows track info for one AudioItem without looked-up details. It removes dialog 3, takes title
 * and description from the item, blanks the other trackInfo fields, then shows dialog 2;
 * access$5400 runs before the fields are set.
 */
package com.LorbeTix.MusicSince50;

/* class Radio113792.17:
 *    implements Runnable
 */
final class Radio113792$17 implements Runnable
{
	final Radio113792 activity;
	private final AudioItem item;

	Radio113792$17(final Radio113792 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Radio113792.access$5200(this.activity);
		Radio113792.access$5400(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Radio113792.access$5000(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
