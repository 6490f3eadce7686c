/*
 * Shows the info dialogue for one item with only its title and location, and every other info
 * field cleared to empty.
 */
package com.LorbeTix.MusicSince50;

final class Radio113809$17 implements Runnable
{
	final Radio113809 radio;
	final AudioItem item;

	Radio113809$17(Radio113809 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// Remove the Loading... dialogue
		radio.removeDialog(3);

		Radio113809.access$5200(radio);
		// Here access$5400 runs before the fields are filled, while the TrackInfo callback calls
		// it after them.
		Radio113809.access$5400(radio);

		radio.infoTitle = item.title;

		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoDetails = "";

		radio.infoLocation = item.location;

		Radio113809.access$5000(radio);

		radio.infoAvailable = true;

		// Show the track info dialogue
		radio.showDialog(2);
	}
}
