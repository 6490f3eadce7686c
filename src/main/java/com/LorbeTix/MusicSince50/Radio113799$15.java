/*
 * Callback for a remote metadata request: success hands the metadata and its item to
 * Radio113799.showTrackInfo, and error codes -3 or -1 store the message in lastBadHtml.
 */
package com.LorbeTix.MusicSince50;

final class Radio113799$15 implements RemoteInfoTask.LoadCallback {

	final AudioItem item;
	final Radio113799 outer;

	Radio113799$15(Radio113799 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		Radio113799.showTrackInfo(this.outer, item, metadata);
	}

	@Override
	public final void onMetadataError(String message, int httpResponseCode)
	{
		if ((httpResponseCode == -3) || (httpResponseCode == -1))
			this.outer.lastBadHtml = message;
	}
}
