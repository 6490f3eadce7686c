/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113804$18 implements Runnable {
    
	final Radio113804 owner;

    Radio113804$18(Radio113804 radio113804) {
        owner = radio113804;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
