/*
 * Receives looked-up track info for one AudioItem and copies it into the Radio242010 fields,
 * taking title and description from the item and artist, album and year from the result, then
 * marks the info ready and shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio242010TrackInfoListener implements TrackInfoCallback
{
final Radio242010 radio;
final AudioItem item;

Radio242010TrackInfoListener( final Radio242010 radio, 
							  final AudioItem item )
	{
	super();
	this.radio = radio;
	this.item = item;
	}

@Override public final void onTrackInfo( final TrackInfo track )
	{
	this.radio.removeDialog( 3 );
	Radio242010.access$5200( this.radio );
	this.radio.trackTitle = this.item.title;
	// A null result blanks artist, album and year instead of keeping values from an earlier track.
	if( track != null )
		{
		this.radio.trackArtist = track.artist;
		this.radio.trackAlbum = track.album;
		this.radio.trackYear = track.year;
		}
	else
		{
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		}
	this.radio.trackComment = "";
	this.radio.trackDescription = this.item.description;
	Radio242010.access$5000( this.radio );
	this.radio.trackInfoReady = true;
	Radio242010.access$5400( this.radio );
	this.radio.showDialog( 2 );
	}
}
