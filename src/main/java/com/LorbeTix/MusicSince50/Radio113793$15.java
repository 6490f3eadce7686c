/*
 * Passes a remote info lookup's metadata for one item to the activity's showTrackInfo; on status
 * -3 or -1 it stores the returned HTML in lastBadHtml.
 */
package com.LorbeTix.MusicSince50;

final class Radio113793$15 implements RemoteInfoTask.LoadCallback {
	final Radio113793 outer;
	final AudioItem item;
	Radio113793$15(Radio113793 radio113793, com.LorbeTix.MusicSince50.AudioItem item) {
		this.outer = radio113793;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatus(String html, int status) {
		if (status == -3 ||
			status == -1) {
			outer.lastBadHtml = html;
		}
	}
}
