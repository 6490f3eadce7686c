/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast, where duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113810$18 implements Runnable {

    final /* synthetic */ Radio113810 radio;

    Radio113810$18(Radio113810 radio113810) {
        radio = radio113810;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
