/*
 * Runnable that closes dialog 3 on the radio activity and shows a long toast from the
 * unable_to_get_track_info string resource.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
	final Radio113820 radio;
	
	TrackInfoErrorRunnable(Radio113820 radio)
	{
		this.radio = radio;
	} //constructor
	
	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	} //run
	
} //TrackInfoErrorRunnable
