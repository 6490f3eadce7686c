/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

/* class Radio113792.18:
 *    implements Runnable
 */
final class Radio113792$18 implements Runnable
{
	final Radio113792 activity;
	
	Radio113792$18(Radio113792 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
