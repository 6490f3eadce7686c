/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, year and shoutcast blank.
 */
package com.LorbeTix.MusicSince50;

final class Radio113801$17 implements Runnable {
	final Radio113801 this$0;
	final AudioItem item;

	Radio113801$17(final Radio113801 this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio113801.dismissTrackInfoLoading(this$0);
		// Unlike the TrackInfoCallback path, the dialog is prepared before its fields are filled.
		Radio113801.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Radio113801.updateTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
