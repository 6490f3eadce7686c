/*
 * Runnable that removes dialog 3 and shows dialog 2 for the captured AudioItem, filling only its
 * title and description and leaving the other track fields empty.
 */
package com.LorbeTix.MusicSince50;

final class Radio113779$17 implements Runnable {
	
	final Radio113779 this$0;
	final AudioItem item;
	
	Radio113779$17(Radio113779 this$0, AudioItem item) {            
		this.this$0 = this$0;
		this.item = item;
	}

    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
    	Radio113779.resetTrackInfoFields(this$0);
    	// Here prepareTrackInfoDialog runs before the fields are assigned, the reverse of the
    	// order in Radio113779$16.
    	Radio113779.prepareTrackInfoDialog(this$0);

    	this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
    	Radio113779.refreshTrackInfoViews(this$0);
    	this$0.showingTrackInfo = true;
    	this$0.showDialog(2);
 
    }


}
