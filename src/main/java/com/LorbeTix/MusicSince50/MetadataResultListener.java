/*
 * Routes a stream-metadata load result for one item back to Radio113781: success shows its track
 * info, and only error codes -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.LorbeTix.MusicSince50;

final class MetadataResultListener implements StreamMetadataLoader.LoadCallback {
    final Radio113781 owner;
    final AudioItem item;

    MetadataResultListener(final Radio113781 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(final StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }
}
