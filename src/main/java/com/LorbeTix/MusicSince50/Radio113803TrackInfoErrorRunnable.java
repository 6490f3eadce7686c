/*
 * Reports a failed track-info lookup on the Radio113803 that created it.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of track info.
 */
final class Radio113803TrackInfoErrorRunnable implements Runnable
{
	Radio113803TrackInfoErrorRunnable(final Radio113803 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Serves both as the dialog owner and as the toast's context.
	 */
	private final Radio113803 outer;
}
