/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

	final class Radio242011$18
	implements Runnable
	{

		Radio242011$18(Radio242011 paramRadio242011)
		{
			owner = paramRadio242011;
		}

		@Override
		public void run()
		{
			owner.removeDialog(3);
			// Duration 1 is Toast.LENGTH_LONG.
			Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
		}

		final Radio242011 owner;
	}
