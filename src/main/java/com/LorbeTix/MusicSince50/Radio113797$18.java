/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113797$18 implements Runnable {

    final Radio113797 outer;
    Radio113797$18(Radio113797 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
