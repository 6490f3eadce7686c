/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a Toast; the 1 passed is
 * Toast.LENGTH_LONG.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113789$18 implements Runnable {
    final com.LorbeTix.MusicSince50.Radio113789 this$0;

    Radio113789$18(com.LorbeTix.MusicSince50.Radio113789 radio113789) {
        this$0 = radio113789;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
