package com.LorbeTix.MusicSince50;

final class Radio113798$15 implements RemoteInfoTask.LoadCallback {
	final Radio113798 radio;
    final AudioItem item;

    Radio113798$15(Radio113798 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }

    @Override
   	public final void onLoaded(StreamMetadata metadata)
   	{
   		radio.showTrackInfo(item, metadata);
    }

    @Override
   	public final void onFailed(String html, int errorCode)
    {
    	// Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other failures are
    	// ignored.
    	if(errorCode == -3 || errorCode == -1)
        	radio.lastBadHtml = html;
    }
}
