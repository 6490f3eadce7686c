/*
 * Load callback that keeps an activity and an audio item. Loaded stream metadata goes to the
 * activity together with the item through access$3100.
 */
package com.LorbeTix.MusicSince50;

final class Shoutcastradio_1604001607_aeee217cf5$15 implements StreamMetadataLoader.LoadCallback {
    final Shoutcastradio_1604001607_aeee217cf5 activity;
    final AudioItem audioItem;

    Shoutcastradio_1604001607_aeee217cf5$15(final Shoutcastradio_1604001607_aeee217cf5 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(final StreamMetadata streamMetadata) {
        Shoutcastradio_1604001607_aeee217cf5.access$3100(this.activity, this.audioItem, streamMetadata);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message in errorMessage; any other code leaves it
        // unchanged.
        if (code == -3 || code == -1) {
            this.activity.errorMessage = message;
        }
    }
}
