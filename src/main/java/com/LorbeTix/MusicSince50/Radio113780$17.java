/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the AudioItem's title and
 * description filled in.
 */
package com.LorbeTix.MusicSince50;

final class Radio113780$17
    implements Runnable
{

    @Override
    public final void run()
    {
    	owner.removeDialog(3);
    	Radio113780.resetTrackInfo(owner);
    	// The UI is updated right after the reset, before the fields below are set;
    	// refreshTrackInfo then runs with them filled.
    	Radio113780.updateTrackInfoUi(owner);
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	Radio113780.refreshTrackInfo(owner);
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
    } // run()

    Radio113780$17(Radio113780 radio, AudioItem audioItem)
    {
    	owner = radio;
    	item = audioItem;
    }

    final Radio113780 owner;
    final AudioItem item;

}
