/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113827$18 implements Runnable {
    final Radio113827 outer;

    Radio113827$18(Radio113827 radio) {
        super();
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
