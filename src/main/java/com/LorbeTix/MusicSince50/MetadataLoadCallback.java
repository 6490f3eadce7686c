/*
 * Loader callback bound to one AudioItem: loaded metadata goes straight to the radio's
 * showTrackInfo, while a failed load at most keeps the returned HTML.
 */
package com.LorbeTix.MusicSince50;

final class MetadataLoadCallback implements MetadataLoader.LoadCallback
{
	final Radio113820 radio;
	final AudioItem item;
	
	MetadataLoadCallback(Radio113820 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	} //constructor
	
	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) 
	{
		radio.showTrackInfo(item, metadata);
	} //onMetadataLoaded
	
	@Override
	public final void onLoadError(String html, int responseCode) 
	{
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code leaves it unchanged.
		if ((responseCode == -3) ||
			(responseCode == -1))
		{
			radio.lastBadHtml = html;
		} //if
	} //onLoadError
	
} //MetadataLoadCallback
