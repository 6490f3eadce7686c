/*
 * Fills the track info state for an item from a TrackInfo result and then shows dialog 2. The
 * title and description come from the item, while artist, album and year come from the result.
 * Unlike ShowItemRunnable, prepareTrackInfoDialog is called after the view refresh rather than
 * before it.
 */
package com.LorbeTix.MusicSince50;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Audio397116 audio;
    final AudioItem item;
    
    ShowTrackInfoCallback(final Audio397116 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        
        Audio397116.resetTrackInfoState(audio);
        audio.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        Audio397116.refreshTrackInfoView(audio);
        audio.showingTrackInfo = true;
        Audio397116.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
