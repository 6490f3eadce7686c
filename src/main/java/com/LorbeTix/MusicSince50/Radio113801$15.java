/*
 * Passes a RemoteInfoTask result, with the captured item, to Radio113801.showTrackInfo, and keeps
 * the HTML from some failures.
 */
package com.LorbeTix.MusicSince50;

final class Radio113801$15 implements RemoteInfoTask.LoadCallback {
	final Radio113801 this$0;
	final AudioItem item;

	Radio113801$15(final Radio113801 this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onLoaded(final StreamMetadata result) {
		Radio113801.showTrackInfo(this$0, item, result);
	}

	@Override
	public final void onFailed(final String html, final int code) {
		// Other codes leave lastBadHtml unchanged; a failure shows nothing here.
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
