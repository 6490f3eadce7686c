/*
 * Metadata callback that shows the fetched result for its AudioItem through the owning
 * Radio113780, and on failure keeps the returned text.
 */
package com.LorbeTix.MusicSince50;

final class Radio113780$15
    implements RemoteInfoTask.LoadCallback
{

    @Override
    public final void onSuccess(StreamMetadata result)
    {
    	owner.showTrackInfo(item, result);
    } // onSuccess()

    @Override
    public final void onFailure(String xml, int statusCode)
    {
    	// Only these two codes store the text; other failures leave lastBadHtml unchanged.
    	if (statusCode == -3 || statusCode == -1)
    		owner.lastBadHtml = xml;
    } // onFailure()

    Radio113780$15(Radio113780 radio, AudioItem audioItem)
    {
    	owner = radio;
    	item = audioItem;
    }

    final Radio113780 owner;
    final AudioItem item;
}
