/*
 * Fills the Radio113779 track-info fields from a loaded TrackInfo and the captured AudioItem, then
 * removes dialog 3 and shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113779$16 implements TrackInfoCallback {
	
	final Radio113779 this$0;
	final AudioItem item;
	
	Radio113779$16(Radio113779 this$0, AudioItem item) {            
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this$0.removeDialog(3);
		Radio113779.resetTrackInfoFields(this$0);
    	
    	this$0.trackInfoTitle = item.title;
    	// A null info still leads to the dialog, with artist, album and year set to empty strings.
    	if (info != null) {
    		this$0.trackInfoArtist = info.artist;
    		this$0.trackInfoAlbum = info.album;
    		this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
    		this$0.trackInfoAlbum = "";
    		this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
    	Radio113779.refreshTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
    	// Unlike Radio113779$17, preparation here runs after every field is filled and the views
    	// are refreshed.
    	Radio113779.prepareTrackInfoDialog(this$0);
    	this$0.showDialog(2);
	}


}
