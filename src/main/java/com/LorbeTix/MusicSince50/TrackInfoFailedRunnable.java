/*
 * Closes dialog 3 on the Radio113826 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Radio113826 radio;
	
	TrackInfoFailedRunnable(Radio113826 source) {
		radio = source;
	}

	@Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
