/*
 * Forwards a metadata load result for one AudioItem to the Radio113826 screen: success shows its
 * track info, and error codes -3 and -1 store the message in lastBadHtml.
 */
package com.LorbeTix.MusicSince50;

final class MetadataLoadCallback implements MetadataLoader.LoadCallback {

	final Radio113826 radio;
	final AudioItem item;
	
	MetadataLoadCallback(Radio113826 source, AudioItem newItem) {
		radio = source;
		item = newItem;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata newMetadata) {
		radio.showTrackInfo(item, newMetadata);
	}

	@Override
	public final void onError(String msg, int i) {
		if (i == -3 || i == -1) {
			radio.lastBadHtml = msg;
		}
	}
}
