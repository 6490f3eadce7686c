/*
 * Shows the track-info dialog without fetched info: closes dialog 3, fills only title and
 * description from the item, blanks the other fields, refreshes the views and opens dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113799$17 implements Runnable {

	final AudioItem item;
	final Radio113799 outer;

	Radio113799$17(Radio113799 radio, AudioItem itemVal) {
		outer = radio;
		item = itemVal;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);

		Radio113799.resetTrackInfo(this.outer);
		Radio113799.prepareTrackInfoDisplay(this.outer);

		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;

		Radio113799.updateTrackInfoViews(this.outer);

		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
