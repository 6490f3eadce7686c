/*
 * Runnable that removes dialog 3 on a Radio113808 and shows a toast saying track info is
 * unavailable.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113808$18 implements Runnable {
    Radio113808$18(Radio113808 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio113808 outer;
}
