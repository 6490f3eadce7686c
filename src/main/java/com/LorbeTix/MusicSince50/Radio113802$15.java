/*
 * Callback that hands metadata loaded for one AudioItem to the owning Radio113802's showTrackInfo,
 * and keeps the raw HTML of some responses in that object's lastBadHtml field.
 */
package com.LorbeTix.MusicSince50;

final class Radio113802$15 implements RemoteInfoTask.LoadCallback {
    final Radio113802 this$0;
    final AudioItem item;
    
    Radio113802$15(final Radio113802 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final StreamMetadata result) {
        this.this$0.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onResponse(final String html, final int status) {
        // Only a status of -3 or -1 stores the HTML; any other status leaves the previously kept
        // lastBadHtml unchanged.
        if (status == -3 || status == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
