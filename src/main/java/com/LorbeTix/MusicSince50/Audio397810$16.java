/*
 * Handles a remote info task's callbacks for one audio item, storing status text on the owner and
 * passing metadata on with that item.
 */
package com.LorbeTix.MusicSince50;

final class Audio397810$16 implements RemoteInfoTask.LoadCallback {
    final Audio397810 this$0;
    final AudioItem val$item;
    
    Audio397810$16(Audio397810 audio897810, AudioItem audioitem) 
    {
    	  this.this$0 = audio897810;
        val$item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the text, and any other code leaves lastTrackInfoHtml
        // unchanged.
        if(i == -3 || i == -1)
            this$0.lastTrackInfoHtml = s;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        Audio397810.access$3300(this$0, val$item, streammetadata);
    }
}
