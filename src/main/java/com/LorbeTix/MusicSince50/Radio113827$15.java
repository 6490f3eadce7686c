/*
 * Receives the metadata result for one audio item on behalf of Radio113827 and hands it, together
 * with that item, to access$3100.
 */
package com.LorbeTix.MusicSince50;

final class Radio113827$15 implements RemoteInfoTask.LoadCallback {
    final Radio113827 outer;
    final AudioItem item;

    Radio113827$15(Radio113827 radio, AudioItem audioitem) {
        super();
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        Radio113827.access$3100(outer, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the error text in lastBadHtml; other codes are dropped.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
