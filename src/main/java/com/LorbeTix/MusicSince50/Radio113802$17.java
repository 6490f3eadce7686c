/*
 * Runnable that opens the track-info dialog (id 2) in place of dialog 3, using only the item's
 * title and description.
 */
package com.LorbeTix.MusicSince50;

final class Radio113802$17
    implements Runnable
{

    Radio113802$17(Radio113802 radio113802, AudioItem audioitem)
    {
        super();
        this$0 = radio113802;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // This refresh runs straight after clearing, before the item fields below are set, and is
        // not repeated before showDialog.
        this$0.refreshTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always blank on this path.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio113802 this$0;
    final AudioItem item;
}
