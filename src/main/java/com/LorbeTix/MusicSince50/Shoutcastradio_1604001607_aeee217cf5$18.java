/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Shoutcastradio_1604001607_aeee217cf5$18 implements Runnable {
	final Shoutcastradio_1604001607_aeee217cf5 activity;

	Shoutcastradio_1604001607_aeee217cf5$18(final Shoutcastradio_1604001607_aeee217cf5 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
