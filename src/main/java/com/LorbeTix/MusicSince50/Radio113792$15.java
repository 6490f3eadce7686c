/*
 * Load callback for one AudioItem: loaded metadata goes with the item to access$3100, and on
 * failure the HTML is kept in lastBadHtml only for codes -3 and -1.
 */
package com.LorbeTix.MusicSince50;

final class Radio113792$15
  implements RemoteInfoTask.LoadCallback
{
  final Radio113792 activity;
  final AudioItem item;

  Radio113792$15(Radio113792 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(StreamMetadata metadata)
  {
    Radio113792.access$3100(this.activity, this.item, metadata);
  }

  @Override
  public final void onLoadFailed(String html, int code)
  {
    if (code == -3 || code == -1)
      this.activity.lastBadHtml = html;
  }
}
