/*
 * Runnable that opens the track-info dialog using only the AudioItem's title and description, with
 * every other field blank. It calls access$5400 before the fields are filled, where the
 * loaded-callback calls it after.
 */
package com.LorbeTix.MusicSince50;

	final class Radio242011$17
	implements Runnable
	{

		Radio242011$17(Radio242011 paramRadio242011, AudioItem paramAudioItem)
		{
			owner = paramRadio242011;
			item = paramAudioItem;
		}

		@Override
		public void run()
		{
			owner.removeDialog(3);
			Radio242011.access$5200(owner);
			Radio242011.access$5400(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Radio242011.access$5000(owner);
			owner.showingTrackInfo = true;
			// Fields and the showingTrackInfo flag are all set before dialog 2 opens.
			owner.showDialog(2);
		}

		final Radio242011 owner;
		final AudioItem item;
	}
