/*
 * Receives the result of a remote metadata request for one AudioItem: a result goes with that item
 * to Radio242009.access$3100, and an error may keep the response text in lastBadHtml.
 */
package com.LorbeTix.MusicSince50;

final class Radio242009$15 implements RemoteInfoTask.LoadCallback {
	final Radio242009 radio;
	final AudioItem item;

	Radio242009$15(Radio242009 radio, AudioItem audioitem) {
		this.radio = radio;
		this.item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata) {
		Radio242009.access$3100(radio, item, streammetadata);
	}

	@Override
	public final void onError(String s, int status) {
		// Keep the response text only for these error codes
		if(status == -3 || status == -1)
			radio.lastBadHtml = s;
	}
}
