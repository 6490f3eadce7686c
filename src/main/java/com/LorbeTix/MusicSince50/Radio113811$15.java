/*
 * Callback for one remote-info load of an AudioItem: a successful result is passed with that item
 * to the Radio113811 instance through access$3100, and an error only stores its HTML on that
 * instance.
 */
package com.LorbeTix.MusicSince50;

final class Radio113811$15
implements RemoteInfoTask.LoadCallback {
    final Radio113811 this$0;
    final AudioItem val$item;

    Radio113811$15(Radio113811 radio, AudioItem audioItem) {
        this$0 = radio;
        val$item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        Radio113811.access$3100(this$0, val$item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
