/*
 * Gets track metadata for an item and fills the Radio113803 activity's track-info fields from the
 * metadata and the item, then shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class TrackMetadataCallback implements TrackInfoCallback 
{
	TrackMetadataCallback(final Radio113803 activity,
		final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		outer.removeDialog(3);
		outer.finishTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		// Null metadata clears the artist, album and year instead of leaving the earlier track's
		// values.
		if (metadata != null)
		{
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else
		{
			outer.trackInfoArtist = ""; //$NON-NLS-1$
			outer.trackInfoAlbum = ""; //$NON-NLS-1$
			outer.trackInfoYear = ""; //$NON-NLS-1$
		}
		outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	private final Radio113803 outer;
	private final AudioItem item;
}
