/*
 * Passes a RemoteInfoTask result for one item to Radio113790.showTrackInfo, substituting
 * StreamMetadata.empty() when the load fails.
 */
package com.LorbeTix.MusicSince50;

/**
 * Shows loaded stream metadata against the item it was requested for.
 */
final class Radio113790ShoutcastCallback implements RemoteInfoTask.LoadCallback
{
	final Radio113790 radio;
	final AudioItem item;

	Radio113790ShoutcastCallback(Radio113790 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata result)
	{
		radio.showTrackInfo(item, result);
	} // onLoaded


	@Override
	public final void onError(String url, int error)
	{
		// Only these two codes record the url. The item's own info shows either way.
		if (error == -3 || error == -1)
			radio.lastBadHtml = url;
		// -3 is RemoteInfoTask.SHORT_LINE and -1 is NOT_A_STATUS_LINE; UNREACHABLE (-2) leaves
		// lastBadHtml as it was.
		radio.showTrackInfo(item, StreamMetadata.empty());
	} // onError
} // Radio113790ShoutcastCallback
