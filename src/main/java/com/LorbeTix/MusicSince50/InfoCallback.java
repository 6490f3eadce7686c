/*
 * Takes the tags read for an item of Radio113798 and fills that screen's track-info fields, then
 * shows dialog 2. The title and description come from the item; artist, album and year come from
 * the result.
 */
package com.LorbeTix.MusicSince50;

final class InfoCallback implements TrackInfoCallback {
	final Radio113798 radio;
    final AudioItem item;

    InfoCallback(Radio113798 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Remove dialog 3 and fill the track-info fields before showing dialog 2.
        radio.removeDialog(3);
        // The pending dismiss is cancelled before the fields change and is scheduled again once
        // they are set.
        radio.cancelTrackInfoDismiss();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result clears artist, album and year, so values from the previous track are
            // not shown.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The item's info has no stream status, so the shoutcast field is always cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.scheduleTrackInfoDismiss();
        radio.showingTrackInfo = true;
        // The flag and all fields are set before the dialog is prepared and shown, so it displays
        // this track's values.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
