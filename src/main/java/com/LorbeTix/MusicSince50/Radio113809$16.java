/*
 * Fills the radio's info fields for one item from a TrackInfo result, then marks the info as
 * available and shows the info dialogue.
 */
package com.LorbeTix.MusicSince50;

final class Radio113809$16 implements TrackInfoCallback
{
	final Radio113809 radio;
	final AudioItem item;

	Radio113809$16(Radio113809 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        // Remove the Loading... dialogue
        radio.removeDialog(3);

		Radio113809.access$5200(radio);

		radio.infoTitle = item.title;

	    // A null result still shows the dialogue, with empty artist, album and year so that values
	    // from an earlier track are not shown.
	    if (null != trackInfo)
	    {
	        radio.infoArtist = trackInfo.artist;
	        radio.infoAlbum = trackInfo.album;
	        radio.infoYear = trackInfo.year;
	    }
	    else
	    {
	        radio.infoArtist = "";
	        radio.infoAlbum = "";
	        radio.infoYear = "";
	    }

		radio.infoDetails = "";

		radio.infoLocation = item.location;

        Radio113809.access$5000(radio);

		radio.infoAvailable = true;

		Radio113809.access$5400(radio);

		// Show the track info dialogue
		radio.showDialog(2);
	}
}
