/*
 * Callback for a RemoteInfoTask load on behalf of a Radio113808 for one AudioItem. Error codes -3
 * and -1 store the returned text in lastBadHtml, and other codes are ignored. Received metadata is
 * forwarded with the item to access$3100.
 */
package com.LorbeTix.MusicSince50;

final class Radio113808$15
    implements RemoteInfoTask.LoadCallback
{

    final Radio113808 outer;
    final AudioItem item;

    Radio113808$15(Radio113808 radio113808, AudioItem audioitem)
    {
        outer = radio113808;
        item = audioitem;
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onTrackInfoReceived(StreamMetadata streammetadata)
    {
        Radio113808.access$3100(outer, item, streammetadata);
    }
}
