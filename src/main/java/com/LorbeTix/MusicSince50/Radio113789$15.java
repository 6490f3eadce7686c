/*
 * Callback that ties one Radio113789 instance to one AudioItem. When metadata arrives, it passes
 * both the item and the StreamMetadata to a Radio113789 accessor. On error code -3 or -1 it keeps
 * the returned HTML in lastBadHtml.
 */
package com.LorbeTix.MusicSince50;

final class Radio113789$15 implements com.LorbeTix.MusicSince50.RemoteInfoTask.LoadCallback {
    final com.LorbeTix.MusicSince50.Radio113789 this$0;
    final com.LorbeTix.MusicSince50.AudioItem val$item;
    
    Radio113789$15(com.LorbeTix.MusicSince50.Radio113789 radio113789, com.LorbeTix.MusicSince50.AudioItem audioitem) {
        this$0 = radio113789;
        val$item = audioitem;
    }
    
    @Override
    public final void onLoaded(StreamMetadata streammetadata) {
        com.LorbeTix.MusicSince50.Radio113789.access$3100(this$0, val$item, streammetadata);
    }
    
    @Override
    public final void onError(String html, int i) {
        // Any other error code leaves lastBadHtml unchanged.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = html;
    }
}
