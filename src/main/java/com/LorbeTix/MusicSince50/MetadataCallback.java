/*
 * Passes the status loaded for one Audio396550 item to showTrackInfo. On failure it passes an
 * empty StreamMetadata instead, so the item's info is shown in both cases.
 */
package com.LorbeTix.MusicSince50;

/** Shows the station status that was read for an item of Audio396550. */
final class MetadataCallback implements RemoteInfoTask.LoadCallback {
    final Audio396550 audio;
    final AudioItem item;

    MetadataCallback(final Audio396550 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 store the address; the item's own info shows either way.
        if (code == -3 || code == -1) {
            // Only the latest such html is kept; other codes leave the field as it was.
            audio.lastBadHtml = html;
        }
        audio.showTrackInfo(item, StreamMetadata.empty());
    }
}
