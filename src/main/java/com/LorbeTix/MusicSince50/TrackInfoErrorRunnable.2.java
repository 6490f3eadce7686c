/*
 * Reports a failed track-info lookup on the owner by removing dialog 3 and showing a long error
 * toast.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio113781 owner;

    TrackInfoErrorRunnable(final Radio113781 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // In case a dialog exists, remove it
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
