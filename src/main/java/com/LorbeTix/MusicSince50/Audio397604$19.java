/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * activity.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final class Audio397604$19 implements Runnable {
  final Audio397604 this$0;

  Audio397604$19(final Audio397604 this$0) {
    this.this$0=this$0;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
