/*
 * Listener bound to one owner and one audio item: a successful metadata fetch is passed, with
 * both, to the owner's static track-info display, and errors only ever update the owner's stored
 * HTML.
 */
package com.LorbeTix.MusicSince50;

final class Radio113783$15 implements MetadataFetchTask.ResultListener {
  final Radio113783 owner;
  final AudioItem item;

  Radio113783$15(Radio113783 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata meta) {
    Radio113783.showTrackInfoFor(owner, item, meta);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Keep the response text for error codes -3 and -1
    if (errorCode == -3 || errorCode == -1) { owner.lastBadHtml = html; }
  }
}
