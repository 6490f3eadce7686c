/*
 * Runnable that opens the details dialog for one AudioItem without track info. It removes dialog 3
 * and sets only the title and url, leaving artist, album, year and comment as empty strings.
 */
package com.LorbeTix.MusicSince50;

final class Radio113808$17
    implements Runnable
{

    final Radio113808 outer;
    final AudioItem item;

    Radio113808$17(Radio113808 radio113808, AudioItem audioitem)
    {
        outer = radio113808;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio113808.access$5200(outer);
        Radio113808.access$5400(outer);
        outer.detailTitle = item.title;
        outer.detailArtist = "";
        outer.detailAlbum = "";
        outer.detailYear = "";
        outer.detailComment = "";
        outer.detailUrl = item.url;
        Radio113808.access$5000(outer);
        outer.detailsShown = true;
        outer.showDialog(2);
    }
}
