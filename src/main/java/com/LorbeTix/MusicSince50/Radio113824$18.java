/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113824$18 implements Runnable
{
	final Radio113824 radio;
	
	Radio113824$18(Radio113824 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
