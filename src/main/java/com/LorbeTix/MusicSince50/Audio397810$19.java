/*
 * Removes dialog 3 and tells the user track info could not be fetched.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Audio397810$19 implements Runnable {
    final Audio397810 this$0;
    
    Audio397810$19(Audio397810 audio897810) 
    {
    	  this.this$0 = audio897810;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
