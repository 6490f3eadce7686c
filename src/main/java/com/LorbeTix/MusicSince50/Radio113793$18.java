/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113793$18 implements Runnable {
	final Radio113793 outer;
	Radio113793$18(Radio113793 radio113793) {
		this.outer = radio113793;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
