/*
 * Handles a track info lookup for one item: removes dialog 3, sets the outer object's track info
 * fields from the item's title and description and from the result's artist, album and year, which
 * become empty when the result is null, and then shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113785$16 implements TrackInfoCallback {
	Radio113785$16(Radio113785 this$0, AudioItem audioItem) {
		outer = this$0;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio113785.access$5200(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio113785.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio113785.access$5400(outer);
		outer.showDialog(2);
	}

	final Radio113785 outer;
	final AudioItem item;
}
