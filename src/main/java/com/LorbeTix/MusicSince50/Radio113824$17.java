/*
 * Runnable that shows the item's title and description with artist, album, year and Shoutcast
 * fields blanked, removing dialog 3 and showing dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113824$17 implements Runnable
{
	final Radio113824 radio;
	final AudioItem item;
	
	Radio113824$17(Radio113824 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio113824.access$5200(radio);
		Radio113824.access$5400(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio113824.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
