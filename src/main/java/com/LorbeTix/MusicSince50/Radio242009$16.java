/*
 * Fills the Radio242009 track-info fields from a loaded TrackInfo, then removes dialog 3 and shows
 * dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio242009$16 implements TrackInfoCallback {
	final Radio242009 radio;
	final AudioItem item;

	Radio242009$16(Radio242009 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio242009.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings; the title and description always come from the AudioItem.
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio242009.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio242009.access$5400(radio);
		radio.showDialog(2);
	}
}
