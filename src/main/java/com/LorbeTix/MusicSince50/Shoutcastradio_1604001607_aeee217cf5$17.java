/*
 * Runnable that fills the activity's track fields without any track info. It removes dialog 3,
 * keeps the title and URL from the audio item, leaves artist, album, genre and comment empty,
 * marks the info ready and shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Shoutcastradio_1604001607_aeee217cf5$17 implements Runnable {
    final Shoutcastradio_1604001607_aeee217cf5 activity;
    final AudioItem audioItem;

    Shoutcastradio_1604001607_aeee217cf5$17(final Shoutcastradio_1604001607_aeee217cf5 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Shoutcastradio_1604001607_aeee217cf5.access$5200(this.activity);
        // Here access$5400 runs before the fields are filled, while the track-info callback runs
        // it after them.
        Shoutcastradio_1604001607_aeee217cf5.access$5400(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackUrl = this.audioItem.url;
        Shoutcastradio_1604001607_aeee217cf5.access$5000(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
