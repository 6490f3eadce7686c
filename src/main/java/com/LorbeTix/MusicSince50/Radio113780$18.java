/*
 * Runnable that removes dialog 3 from the owning Radio113780 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113780$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // run()

    Radio113780$18(Radio113780 radio)
    {
    	owner = radio;
    }

    final Radio113780 owner;
}
