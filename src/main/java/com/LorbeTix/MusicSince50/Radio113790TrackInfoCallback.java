/*
 * Fills Radio113790's track-info fields from a finished tag lookup, then removes dialog 3 and
 * opens dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113790TrackInfoCallback implements TrackInfoCallback
{
	final Radio113790 radio;
	final AudioItem item;

	Radio113790TrackInfoCallback(Radio113790 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	/**
	 * A null result still opens the info dialog, with artist, album and year blanked.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		radio.removeDialog(3);

		// Cleared first so values from a previous track never remain.
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;

		if (result != null)
		{
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} // if
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} // else

		// The shoutcast field is always blank on this path; title and description come from the
		// item, not from the tags.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Runs once every field holds this track's values.
		radio.updateNowPlaying();

		radio.showingTrackInfo = true;
		radio.refreshTrackInfoView();
		radio.showDialog(2);
	} // onTrackInfo
} // Radio113790TrackInfoCallback
