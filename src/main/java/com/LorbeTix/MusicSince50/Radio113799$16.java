/*
 * When track info arrives, closes dialog 3, resets the activity's track fields and fills them from
 * the item and the fetched info. It then refreshes the views, marks track info as showing and
 * opens dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113799$16 implements TrackInfoCallback {

	final AudioItem item;
	final Radio113799 outer;

	Radio113799$16(Radio113799 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		this.outer.removeDialog(3);

		Radio113799.resetTrackInfo(this.outer);

		this.outer.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with artist, album and year left blank.
		if (info != null)
		{
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		Radio113799.updateTrackInfoViews(this.outer);

		this.outer.showingTrackInfo = true;

		Radio113799.prepareTrackInfoDisplay(this.outer);
		this.outer.showDialog(2);
	}
}
