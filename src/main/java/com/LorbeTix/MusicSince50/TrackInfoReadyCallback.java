package com.LorbeTix.MusicSince50;

/**
 * Fills in the track info of the given {@link AudioItem} once
 * its {@link TrackInfo} is ready and launches the dialog with
 * details about it.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback 
{
	final Radio113820 radio;
	final AudioItem item;
	
	TrackInfoReadyCallback(Radio113820 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	} //constructor
	
	/**
	 * Removes the loading dialog, fills in the track info from the
	 * given {@link TrackInfo} (or with empty values if it is
	 * <code>null</code>), sets <code>showingTrackInfo</code> to true
	 * and shows the track info dialog.
	 * 
	 * @param info
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
		radio.removeDialog(3);
		
		Radio113820.clearTrackInfo(radio);
		
		radio.trackInfoTitle = item.title;

		// Empty strings rather than null are stored, so the views show blanks when no info is
		// available.
		if (info != null) // may have succeeded
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} //if
		else // no track info was found or finding track info failed
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		} //else
		
		// The shoutcast field is always cleared. The title and description always come from the
		// item, whatever info holds.
		radio.trackInfoShoutcast = "";			
		radio.trackInfoDescription = item.description;
		
		// The fields are filled before the views update, and showingTrackInfo is set before dialog
		// 2 is shown.
		Radio113820.updateTrackInfoViews(radio);
		
		radio.showingTrackInfo = true;
		
		Radio113820.hideLoadingState(radio);
		
		radio.showDialog(2);
	} //onTrackInfo
 
} //TrackInfoReadyCallback
