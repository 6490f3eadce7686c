/*
 * Shows track-info dialog 2 for an item using only its title and description, blanking the tag
 * fields, with a fresh automatic dismiss scheduled.
 */
package com.LorbeTix.MusicSince50;

final class AssetErrorPoster implements Runnable {
	final Radio113798 radio;
    final AudioItem item;

    AssetErrorPoster(Radio113798 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This shows the track-info dialog with only the item's title and description. Unlike the
        // lookup callback, prepareTrackInfoDialog runs here before the fields are set.
        radio.removeDialog(3);
        // Any pending dismiss is cancelled first, so the one scheduled below is the only one left.
        radio.cancelTrackInfoDismiss();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.scheduleTrackInfoDismiss();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
