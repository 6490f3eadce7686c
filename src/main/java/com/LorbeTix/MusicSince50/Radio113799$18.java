/*
 * Closes dialog 3 and shows the track-info failure message as a toast; 1 is Toast.LENGTH_LONG.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113799$18 implements Runnable {

	final Radio113799 outer;

	Radio113799$18(Radio113799 radio)
	{
		outer = radio;
	}

	@Override
	public final void run()
	{
	this.outer.removeDialog(3);
	Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
