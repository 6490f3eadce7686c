/*
 * Runnable that shows track info for one AudioItem using only its title and description, clearing
 * artist, album, year and shoutcast before opening dialog 2.
 */
package com.LorbeTix.MusicSince50;

final 
class Radio113796$17 implements Runnable
{
  final Radio113796 radio;
  final AudioItem item;

     Radio113796$17(Radio113796 radio, AudioItem item) {
        this.radio = radio;
       this.item = item;
    }
  @Override
  public final void run() {
              radio.removeDialog(3);
              Radio113796.access$5200(radio);
              // Unlike Radio113796$16, access$5400 runs here before the fields are filled and
              // access$5000 is called, not after them.
              Radio113796.access$5400(radio);
              radio.trackInfoTitle = this.item.title;
              radio.trackInfoArtist = "";
              radio.trackInfoAlbum = "";
              radio.trackInfoYear = "";
              radio.trackInfoShoutcast = "";
              radio.trackInfoDescription = this.item.description;
              Radio113796.access$5000(radio);
              radio.showingTrackInfo = true;
              radio.showDialog(2);
            }
}
