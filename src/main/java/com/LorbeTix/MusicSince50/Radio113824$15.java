/*
 * Stream-resolution callback bound to one radio and item: a resolved track goes to access$3100,
 * and failures with codes -3 or -1 store the URL in lastBadHtml, while other codes are ignored.
 */
package com.LorbeTix.MusicSince50;

final class Radio113824$15 implements StreamResolver.LoadCallback
{
	final Radio113824 radio;
	final AudioItem item;
	
	Radio113824$15(Radio113824 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackResolved(StreamMetadata resolved)
	{
		Radio113824.access$3100(radio, item, resolved);
	}

	@Override
	public final void onFailure(String url, int code)
	{
		if (code == -3 || code == -1)
		{
			radio.lastBadHtml = url;
		}
	}
}
