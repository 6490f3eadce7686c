/*
 * Fills the activity's track-info fields when a lookup for one item finishes, then swaps dialog 3
 * for dialog 2. Title and description come from the item. Artist, album and year come from the
 * lookup result, or become empty strings when it is null. The shoutcast field is always cleared.
 */
package com.LorbeTix.MusicSince50;

final class Radio113793$16 implements TrackInfoCallback {
	final Radio113793 outer;
	final AudioItem item;
	Radio113793$16(Radio113793 radio113793, com.LorbeTix.MusicSince50.AudioItem item) {
		this.outer = radio113793;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio113793.clearTrackInfo(outer);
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
		Radio113793.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Radio113793.hideTrackInfoProgress(outer);
		outer.showDialog(2);
	}
}
