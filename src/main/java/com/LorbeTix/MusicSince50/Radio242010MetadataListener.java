/*
 * Relays one AudioItem's metadata fetch results to a Radio242010: metadata goes on through
 * Radio242010.access$3100, and wiki text is stored only for settings -3 and -1.
 */
package com.LorbeTix.MusicSince50;

final class Radio242010MetadataListener implements MetadataFetchTask.ResultListener
{
final Radio242010 radio;
final AudioItem item;

Radio242010MetadataListener( final Radio242010 radio,
							 final AudioItem item )
	{
	super();
	this.radio = radio;
	this.item = item;
	}

@Override public final void onMetadata( final ShoutcastInfo result )
	{
	Radio242010.access$3100( this.radio, this.item, result );
	}

@Override public final void onStatus( final String wiki, final int metaDataSetting )
	{
	if( (metaDataSetting == -3) ||
		(metaDataSetting == -1) )
		{
		this.radio.wikiText = wiki;
		}
	}

}
