/*
 * Callback that shows the track-info dialog once lookup finishes. It closes dialog 3, fills the
 * owner's trackInfo fields from the result or with blanks, then opens dialog 2. The title and
 * description always come from the AudioItem.
 */
package com.LorbeTix.MusicSince50;

	final class Radio242011$16
	implements TrackInfoCallback
	{

		Radio242011$16(Radio242011 paramRadio242011, AudioItem paramAudioItem)
		{
			owner = paramRadio242011;
			item = paramAudioItem;
		}

		@Override
		public void onTrackInfoLoaded(TrackInfo trackinfo)
		{
			owner.removeDialog(3);
			Radio242011.access$5200(owner);
			owner.trackInfoTitle = item.title;
			// A null result still shows the dialog, with empty artist, album and year.
			if(trackinfo != null)
			{
				owner.trackInfoArtist = trackinfo.artist;
				owner.trackInfoAlbum = trackinfo.album;
				owner.trackInfoYear = trackinfo.year;
			} else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// Always cleared, whatever the lookup returned.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Radio242011.access$5000(owner);
			owner.showingTrackInfo = true;
			Radio242011.access$5400(owner);
			// Opened last so the dialog reads the fields set above.
			owner.showDialog(2);
		}

		final Radio242011 owner;
		final AudioItem item;
	}
