/*
 * Reports a Shoutcast lookup for one AudioItem back to Audio397604: a result goes to access$3300
 * with that item, and only error codes -1 and -3 keep the returned HTML in lastBadHtml.
 */
package com.LorbeTix.MusicSince50;

final class Audio397604$16 implements ShoutcastInfoFetcher.ResultListener {
  final Audio397604 this$0;
  final AudioItem val$a;
  
  Audio397604$16(final Audio397604 this$0, final AudioItem val$a) {
    this.this$0=this$0;
    this.val$a=val$a;
  }
  
  @Override
  public final void onError(final String lastBadHtml,final int errorCode) {
    if(errorCode==-3 || errorCode==-1) {
      this$0.lastBadHtml=lastBadHtml;
    }
  }
  
  @Override
  public final void onResult(final ShoutcastInfo shoutcastInfo) {
    Audio397604.access$3300(this$0, val$a, shoutcastInfo);
  }
}
