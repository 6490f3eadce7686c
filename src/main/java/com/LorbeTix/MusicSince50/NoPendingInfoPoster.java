/*
 * A Runnable that closes dialog 3 of a Radio113798 and shows a long toast; it must run on the UI
 * thread because it shows a Toast.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class NoPendingInfoPoster implements Runnable {
	final Radio113798 radio;

    NoPendingInfoPoster(Radio113798 radio)
    {
    	this.radio = radio;
    }

    @Override
    public final void run()
    {
        // Remove dialog 3 and tell the user the track info could not be fetched.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
