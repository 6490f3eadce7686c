/*
 * Callback that hands the loaded stream metadata, together with the captured item, to the owning
 * Radio113823 through access$3100; on failure it keeps the message in lastBadHtml, but only for
 * codes -3 and -1.
 */
package com.LorbeTix.MusicSince50;

/**
 * Shows the track info once the stream metadata has been loaded.
 */
final class Radio113823$15 implements RemoteInfoTask.LoadCallback
{
  final Radio113823 this$0;
  final AudioItem val$item;

  Radio113823$15(Radio113823 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata)
  {
    Radio113823.access$3100(this$0, this.val$item, metadata);
  }

  @Override
  public final void onFailed(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this$0.lastBadHtml = message;
  }
}
