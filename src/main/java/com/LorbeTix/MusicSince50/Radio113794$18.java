/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113794$18
implements Runnable {
    final Radio113794 radio;

    Radio113794$18(Radio113794 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
