/*
 * Shows dialog 2 for one item with only its title and description, leaving artist, album, year and
 * shoutcast empty. Unlike the lookup callback, it hides the progress view before filling the
 * fields.
 */
package com.LorbeTix.MusicSince50;

final class Radio113793$17 implements Runnable {
	final Radio113793 outer;
	final AudioItem item;
	Radio113793$17(Radio113793 radio113793, AudioItem item) {
		this.outer = radio113793;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio113793.clearTrackInfo(outer);
		Radio113793.hideTrackInfoProgress(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio113793.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
