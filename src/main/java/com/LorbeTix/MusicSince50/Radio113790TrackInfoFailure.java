/*
 * Runs when a tag lookup for one Radio113790 item fails and swaps dialog 3 for dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113790TrackInfoFailure implements Runnable
{
	final Radio113790 radio;
	final AudioItem item;

	Radio113790TrackInfoFailure(Radio113790 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Fallback that shows only the item's own title and description, with every other field blank.
	 */
	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 opens, the same order Radio113790TrackInfoCallback
		// uses.
		radio.removeDialog(3);

		radio.resetTrackInfo();
		// Refreshes right after the reset, before the fields below are filled.
		radio.refreshTrackInfoView();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlaying();
		// The flag is raised only after every field is set, just before the dialog opens.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	} // run
} // Radio113790TrackInfoFailure
