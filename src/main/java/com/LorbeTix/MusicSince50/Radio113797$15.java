/*
 * Relays the result of a metadata load for one audio item to the radio object, passing loaded
 * metadata on together with the item.
 */
package com.LorbeTix.MusicSince50;

final class Radio113797$15
    implements MetadataLoader.LoadCallback {

    final Radio113797 outer;
    final AudioItem item;
    Radio113797$15(Radio113797 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Radio113797.access$3100(this.outer, this.item, metadata);
    }

    @Override
    public final void onTrackError(String html, int errorCode) {
        // Only error codes -3 and -1 record the HTML; any other error code leaves lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadHtml = html;
        }

    }
}
