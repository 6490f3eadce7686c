/*
 * Closes dialog 3 on the held Radio113790 and shows a long toast saying track info was
 * unavailable.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113790$18 implements Runnable
{
	final Radio113790 radio;

	Radio113790$18(Radio113790 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run
} // Radio113790$18
