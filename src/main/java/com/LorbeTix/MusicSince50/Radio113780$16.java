/*
 * Track-info callback that removes dialog 3, refills the owner's track-info fields from the result
 * and the AudioItem, refreshes the UI, then shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113780$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Radio113780.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings; title and description
        // always come from the AudioItem.
        if (trackInfo != null)
        {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        }
        else
        {
        	owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio113780.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        Radio113780.updateTrackInfoUi(owner);
        owner.showDialog(2);
    } // onTrackInfo()

    Radio113780$16(Radio113780 radio, AudioItem audioItem)
    {
    	owner = radio;
    	item = audioItem;
    }

    final Radio113780 owner;
    final AudioItem item;
}
