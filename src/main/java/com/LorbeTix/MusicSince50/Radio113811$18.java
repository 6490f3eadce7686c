/*
 * Runnable that closes dialog 3 on the Radio113811 instance and reports that track info could not
 * be fetched.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113811$18
implements Runnable {
    final Radio113811 this$0;

    Radio113811$18(Radio113811 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
