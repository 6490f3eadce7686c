/*
 * Fills the track-info fields of the Radio113803 activity with the item's title and description
 * alone, clearing the artist, album, year and shoutcast fields, then shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class ShowTrackInfoRunnable implements Runnable
{

	ShowTrackInfoRunnable(final Radio113803 activity,
		final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		// The other fields are cleared so values left from an earlier track don't appear.
		outer.trackInfoArtist = ""; //$NON-NLS-1$
		outer.trackInfoAlbum = ""; //$NON-NLS-1$
		outer.trackInfoYear = ""; //$NON-NLS-1$
		outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Radio113803 outer;
	private final AudioItem item;
}
