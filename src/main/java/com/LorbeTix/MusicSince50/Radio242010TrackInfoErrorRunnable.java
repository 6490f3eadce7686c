/*
 * Removes dialog 3 from the Radio242010 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Radio242010TrackInfoErrorRunnable implements Runnable
{
final Radio242010 radio;

Radio242010TrackInfoErrorRunnable( final Radio242010 radio )
	{
	super();
	this.radio = radio;
	}

@Override public final void run()
	{
	this.radio.removeDialog( 3 );
	Toast.makeText( this.radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG ).show();
	}

}
