/*
 * Fills the Radio242010 track fields from the AudioItem alone, with artist, album, year and
 * comment blank, then marks the info ready and shows dialog 2 after removing dialog 3.
 */
package com.LorbeTix.MusicSince50;

final class Radio242010ShowTrackInfoRunnable implements Runnable
{
final Radio242010 radio;
final AudioItem item;

Radio242010ShowTrackInfoRunnable( final Radio242010 radio, 
								  final AudioItem item )
	{
	super();
	this.radio = radio;
	this.item = item;
	}

@Override public final void run()
	{
	this.radio.removeDialog( 3 );
	Radio242010.access$5200( this.radio );
	Radio242010.access$5400( this.radio );
	this.radio.trackTitle = this.item.title;
	this.radio.trackArtist = "";
	this.radio.trackAlbum = "";
	this.radio.trackYear = "";
	this.radio.trackComment = "";
	this.radio.trackDescription = this.item.description;
	Radio242010.access$5000( this.radio );
	// The ready flag is set only after all track fields are assigned and before showDialog(2)
	// runs.
	this.radio.trackInfoReady = true;
	this.radio.showDialog( 2 );
	}

}
