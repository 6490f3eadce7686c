/*
 * Runnable that opens dialog 2 with the item's title and description only, clearing artist, album,
 * year and the Shoutcast field after closing dialog 3.
 */
package com.LorbeTix.MusicSince50;

final class Radio113804$17 implements Runnable {
    
	final Radio113804 owner;
    final AudioItem item;

    Radio113804$17(Radio113804 radio113804, AudioItem audioitem) {
        owner = radio113804;
        item = audioitem;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        Radio113804.access$5200(owner);
        // Unlike the TrackInfoCallback in Radio113804$16, access$5400 runs here before the fields
        // are filled, not after showingTrackInfo is set.
        Radio113804.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio113804.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
