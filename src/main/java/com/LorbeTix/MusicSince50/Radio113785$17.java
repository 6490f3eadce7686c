/*
 * Removes dialog 3, then fills the outer object's track info fields with only the item's title and
 * description, leaving the artist, album, year and shoutcast fields empty, before showing dialog
 * 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113785$17
	implements Runnable
{

	final Radio113785 outer;
	final AudioItem item;

	Radio113785$17(Radio113785 this$0, AudioItem audioItem)
	{
		outer = this$0;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Radio113785.access$5200(outer);
		Radio113785.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio113785.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
