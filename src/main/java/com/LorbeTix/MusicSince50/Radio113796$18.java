/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.LorbeTix.MusicSince50;

import android.widget.Toast;

final 
class Radio113796$18 implements Runnable
{
  final Radio113796 radio;

     Radio113796$18(Radio113796 radio) {
        this.radio = radio;
    }
  @Override
  public final void run() {
              radio.removeDialog(3);
              // Duration 1 is Toast.LENGTH_LONG.
              Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
            }
}
