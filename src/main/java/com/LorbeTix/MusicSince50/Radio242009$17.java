/*
 * Shows dialog 2 with only the AudioItem's title and description, after removing dialog 3 and
 * clearing the artist, album, year and shoutcast fields.
 */
package com.LorbeTix.MusicSince50;

final class Radio242009$17 implements Runnable {
	final Radio242009 radio;
	final AudioItem item;

	Radio242009$17(Radio242009 radio, AudioItem audioitem) {
		this.radio = radio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio242009.access$5200(radio);
		Radio242009.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio242009.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
