/*
 * Track-info callback for one AudioItem on a Radio113808. It removes dialog 3, then fills the
 * detail fields from the item's title and url and from the TrackInfo, and opens dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Radio113808$16
    implements TrackInfoCallback
{

    final Radio113808 outer;
    final AudioItem item;

    Radio113808$16(Radio113808 radio113808, AudioItem audioitem)
    {
        outer = radio113808;
        item = audioitem;
    }

    @Override
    public final void onDetailsReceived(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio113808.access$5200(outer);
        outer.detailTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left as empty
        // strings.
        if (trackinfo != null)
        {
            outer.detailArtist = trackinfo.artist;
            outer.detailAlbum = trackinfo.album;
            outer.detailYear = trackinfo.year;
        } else
        {
            outer.detailArtist = "";
            outer.detailAlbum = "";
            outer.detailYear = "";
        }
        outer.detailComment = "";
        outer.detailUrl = item.url;
        Radio113808.access$5000(outer);
        outer.detailsShown = true;
        // detailsShown is set before access$5400 and the dialog are called.
        Radio113808.access$5400(outer);
        outer.showDialog(2);
    }
}
