/*
 * Fills the activity's track-info fields from a TrackInfo, or with blanks when it is null, then
 * swaps dialog 3 for dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113801$16 implements TrackInfoCallback {
	final Radio113801 this$0;
	final AudioItem item;

	Radio113801$16(final Radio113801 this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		this$0.removeDialog(3);
		Radio113801.dismissTrackInfoLoading(this$0);
		// Title and description always come from the item; only artist, album and year depend on
		// ti.
		this$0.trackInfoTitle = item.title;
		if (ti != null) {
			this$0.trackInfoArtist = ti.artist;
			this$0.trackInfoAlbum = ti.album;
			this$0.trackInfoYear = ti.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;

		// The text is refreshed and the flag set before the dialog is prepared and shown.
		Radio113801.updateTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		Radio113801.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}
}
