/*
 * Shows dialog 2 for one audio item without any looked-up data, after removing dialog 3; only
 * title and description are filled, from the item.
 */
package com.LorbeTix.MusicSince50;

final class Radio113797$17 implements Runnable {

    final Radio113797 outer;
    final AudioItem item;
    Radio113797$17(Radio113797 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio113797.access$5200(this.outer);
        Radio113797.access$5400(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // The remaining fields are emptied so that values from an earlier track do not stay in the
        // dialog.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio113797.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
