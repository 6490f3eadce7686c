/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio397116 audio;
    
    TrackInfoErrorRunnable(final Audio397116 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
