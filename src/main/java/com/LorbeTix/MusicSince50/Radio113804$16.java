/*
 * Track-info callback that closes dialog 3, fills the owner's track-info fields from the item and
 * the returned info, and then opens dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113804$16 implements TrackInfoCallback {
    
	final Radio113804 owner;
    final AudioItem item;

    Radio113804$16(Radio113804 radio113804, AudioItem audioitem) {
        owner = radio113804;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Radio113804.access$5200(owner);
        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are set before showingTrackInfo is raised and showDialog(2) is called.
        Radio113804.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio113804.access$5400(owner);
        owner.showDialog(2);
    }
}
