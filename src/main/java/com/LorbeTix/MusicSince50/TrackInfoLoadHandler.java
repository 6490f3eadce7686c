package com.LorbeTix.MusicSince50;

/**
 * Forwards metadata for one item to the activity and keeps the HTML only for selected error codes.
 */
final class TrackInfoLoadHandler implements RemoteInfoTask.LoadCallback
{

	TrackInfoLoadHandler(final Radio113803 activity,
		final AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String badHtml, int httpError)
	{
		// Only codes -3 and -1 store the HTML. The item's own info shows either way.
		if (httpError == -3 ||
			httpError == -1)
		{
			outer.lastBadHtml = badHtml;
		}
		outer.showTrackInfo(item, StreamMetadata.empty());
	}

	private final Radio113803 outer;
	private final AudioItem item;
}
