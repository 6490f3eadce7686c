/*
 * Shows the track info dialog for an item using only the item's own title and description. It
 * removes dialog 3, resets and prepares the track info state, clears the artist, album, year and
 * shoutcast fields, refreshes the view, sets showingTrackInfo and then shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class ShowItemRunnable implements Runnable {
    final Audio397116 audio;
    final AudioItem item;
    
    ShowItemRunnable(final Audio397116 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        
        Audio397116.resetTrackInfoState(audio);
        Audio397116.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        Audio397116.refreshTrackInfoView(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
