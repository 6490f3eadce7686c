/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio113779$18 implements Runnable {
	
	final Radio113779 this$0;
	
	Radio113779$18(Radio113779 this$0) {            
		this.this$0 = this$0;
	}
	
    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
    	Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
