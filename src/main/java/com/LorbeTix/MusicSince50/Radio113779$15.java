/*
 * Callback tied to one Radio113779 instance and one AudioItem; received stream metadata is passed
 * with that item to Radio113779.showTrackInfo.
 */
package com.LorbeTix.MusicSince50;

final class Radio113779$15 implements StreamMetadataLoader.LoadCallback {
	
	final Radio113779 this$0;
	final AudioItem item;
	
	Radio113779$15(Radio113779 this$0, AudioItem item) {            
		this.this$0 = this$0;
		this.item = item;
	}

    @Override
    public final void onDataReceived(StreamMetadata checked) {            	
    	Radio113779.showTrackInfo(this$0, item, checked);
    }

	/**
	 * Only load states -3 and -1 record the URL in lastFailedHtml; any other state leaves it
	 * unchanged.
	 */
	@Override
	public final void onStatusMessage(String url, int loadState) {
        // remember the address whose load failed
        if (loadState == -3 ||
        		loadState == -1) {
        	this$0.lastFailedHtml = url;
        }		
	}
	
}
