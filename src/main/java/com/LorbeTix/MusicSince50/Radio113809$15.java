/*
 * Callback for one item's remote info lookup: loaded metadata goes with the item to access$3100,
 * and some errors set trackInfoError.
 */
package com.LorbeTix.MusicSince50;

final class Radio113809$15 implements RemoteInfoTask.LoadCallback
{
	final AudioItem item;
	final Radio113809 radio;

	Radio113809$15(Radio113809 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		Radio113809.access$3100(radio, item, metadata);
	}

	@Override
	public final void onError(String villain, int error)
	{
		// Any other error code is ignored and leaves trackInfoError as it was.
		if ((error == -3) ||
			(error == -1))
		{
			radio.trackInfoError = villain;
		}
	}
}
