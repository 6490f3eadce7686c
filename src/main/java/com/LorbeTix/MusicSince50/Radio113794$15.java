/*
 * Metadata callback for one item that hands a successful result, with the captured radio, to
 * Radio113794.showTrackInfo.
 */
package com.LorbeTix.MusicSince50;

final class Radio113794$15
implements MetadataFetcher.LoadCallback {
    final Radio113794 radio;
    final AudioItem item;

    Radio113794$15(Radio113794 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Radio113794.showTrackInfo(this.radio, this.item, metadata);
    }

    @Override
    public final void onMetadataError(String html, int responseCode) {
        // Only response codes -3 and -1 keep the returned html in lastBadHtml; other errors are
        // ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
