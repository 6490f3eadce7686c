/*
 * Handles a RemoteInfoTask result for one AudioItem: metadata goes to Radio113810.showTrackInfo
 * along with the item, and error codes -3 and -1 keep the returned html in lastBadHtml.
 */
package com.LorbeTix.MusicSince50;

final class Radio113810$15 implements RemoteInfoTask.LoadCallback {

    final AudioItem item;
    final /* synthetic */ Radio113810 radio;

    Radio113810$15(Radio113810 radio113810, AudioItem item2) {
        radio = radio113810;
        item = item2;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        Radio113810.showTrackInfo(radio, item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Other error codes are ignored and leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
