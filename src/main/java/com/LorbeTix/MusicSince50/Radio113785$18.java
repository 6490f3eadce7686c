/*
 * Removes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113785$18
	implements Runnable
{

	Radio113785$18(Radio113785 this$0)
	{
		outer = this$0;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio113785 outer;
}
