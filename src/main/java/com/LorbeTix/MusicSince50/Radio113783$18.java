/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113783$18 implements Runnable {
	final Radio113783 owner;

	Radio113783$18(Radio113783 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
