package com.LorbeTix.MusicSince50;

import android.widget.Toast;

/**
 * Used when track info cannot be obtained: closes dialog 3 and shows a long toast instead.
 */
final class Radio113809$18 implements Runnable
{
	final Radio113809 radio;

	Radio113809$18(Radio113809 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Remove the Loading... dialogue
		radio.removeDialog(3);

		// Display a toast message telling the user that song information could not be obtained
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
