/*
 * Runnable that shows track info built from an AudioItem alone. It closes dialog 3, clears the
 * radio's fields and hides the loading state, then sets title and description with artist, album,
 * year and Shoutcast left empty, refreshes the views and opens dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class EmptyTrackInfoRunnable implements Runnable
{
	final Radio113820 radio;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Radio113820 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	} //constructor
	
	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		
		Radio113820.clearTrackInfo(radio);
		
		Radio113820.hideLoadingState(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio113820.updateTrackInfoViews(radio);
		
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	} //run
	
} //EmptyTrackInfoRunnable
