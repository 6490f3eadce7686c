/*
 * Shows dialog 2 for an AudioItem without any lookup: it closes dialog 3, resets the track-info
 * state and fills only the item's title and description, leaving the other fields empty.
 */
package com.LorbeTix.MusicSince50;

final class TrackInfoShowRunnable implements Runnable {

	final Radio113826 radio;
	final AudioItem item;
	
	TrackInfoShowRunnable(Radio113826 source, AudioItem newItem) {
		radio = source;
		item = newItem;
	}

	@Override
    public final void run() {
		radio.removeDialog(3);
		
		radio.clearTrackInfoState();
		radio.ensureTrackInfoReady();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
