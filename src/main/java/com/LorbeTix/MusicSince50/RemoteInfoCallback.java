/*
 * Hands a RemoteInfoTask result for one item to Radio113798.showTrackInfo, using
 * StreamMetadata.empty() when the load fails.
 */
package com.LorbeTix.MusicSince50;

final class RemoteInfoCallback implements RemoteInfoTask.LoadCallback {
	final Radio113798 radio;
    final AudioItem item;

    RemoteInfoCallback(Radio113798 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }

    @Override
   	public final void onLoaded(StreamMetadata metadata)
   	{
   		radio.showTrackInfo(item, metadata);
    }

    @Override
   	public final void onError(String html, int errorCode)
    {
    	// Only error codes -3 and -1 keep the returned HTML in lastBadHtml. The item's own info
    	// shows either way.
    	if(errorCode == -3 || errorCode == -1)
        	radio.lastBadHtml = html;
    	// Runs for every error code, so the screen always gets a result; -3 and -1 are
    	// RemoteInfoTask.SHORT_LINE and NOT_A_STATUS_LINE.
    	radio.showTrackInfo(item, StreamMetadata.empty());
    }
}
