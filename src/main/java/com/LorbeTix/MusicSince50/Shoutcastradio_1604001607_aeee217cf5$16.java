/*
 * Track-info callback that removes dialog 3, calls access$5200, and fills the activity's track
 * fields. The title and URL come from the audio item, and the artist, album and genre come from
 * the info. It then calls access$5000, marks the info ready, calls access$5400 and shows dialog 2.
 */
package com.LorbeTix.MusicSince50;

final class Shoutcastradio_1604001607_aeee217cf5$16 implements TrackInfoCallback {
    final Shoutcastradio_1604001607_aeee217cf5 activity;
    final AudioItem audioItem;

    Shoutcastradio_1604001607_aeee217cf5$16(final Shoutcastradio_1604001607_aeee217cf5 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Shoutcastradio_1604001607_aeee217cf5.access$5200(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        // A null result still leads to dialog 2, with empty artist, album and genre.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        // The comment is always cleared, whether or not info arrived.
        this.activity.trackComment = "";
        this.activity.trackUrl = this.audioItem.url;
        Shoutcastradio_1604001607_aeee217cf5.access$5000(this.activity);
        this.activity.trackInfoReady = true;
        Shoutcastradio_1604001607_aeee217cf5.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
