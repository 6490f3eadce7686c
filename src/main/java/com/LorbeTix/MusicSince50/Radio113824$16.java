/*
 * Fills the radio's track fields from the item and the loaded TrackInfo, leaving artist, album and
 * year empty when none arrives, then marks track info as showing and swaps dialog 3 for dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113824$16 implements TrackInfoCallback
{
	final Radio113824 radio;
	final AudioItem item;
	
	Radio113824$16(Radio113824 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio113824.access$5200(radio);
		radio.trackTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio113824.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio113824.access$5400(radio);
		radio.showDialog(2);
	}
}
