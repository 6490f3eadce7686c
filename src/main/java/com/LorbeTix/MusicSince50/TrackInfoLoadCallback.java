/*
 * Fills the Radio113826 track-info fields for one AudioItem after a lookup, closes dialog 3, then
 * opens dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Radio113826 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(Radio113826 source, AudioItem newItem) {
		radio = source;
		item = newItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		
		radio.clearTrackInfoState();
		// The title and description always come from the item; a null TrackInfo leaves artist,
		// album and year empty, and the shoutcast field is always cleared.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.ensureTrackInfoReady();
		radio.showDialog(2);
	}
}
