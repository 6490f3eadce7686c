/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113801$18 implements Runnable {
	final Radio113801 this$0;

	Radio113801$18(final Radio113801 this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
