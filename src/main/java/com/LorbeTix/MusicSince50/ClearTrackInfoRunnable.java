/*
 * Removes dialog 3 of the Audio396550 it holds when run, and keeps no other state.
 */
package com.LorbeTix.MusicSince50;

/** Closes Audio396550's waiting dialog when there is no item to get track info for. */
final class ClearTrackInfoRunnable implements Runnable {
    final Audio396550 audio;

    ClearTrackInfoRunnable(final Audio396550 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
    }
}
