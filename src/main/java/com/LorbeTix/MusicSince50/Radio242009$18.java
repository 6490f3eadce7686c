/*
 * Removes dialog 3 and shows a Toast with duration 1 (Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio242009$18 implements Runnable {
	final Radio242009 radio;

	Radio242009$18(Radio242009 radio1) {
		radio = radio1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
