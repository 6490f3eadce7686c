/*
 * Listener for one AudioItem that closes dialog 3, fills the radio's trackInfo fields from the
 * received TrackInfo and the item, sets showingTrackInfo, then opens dialog 2.
 */
package com.LorbeTix.MusicSince50;

final 
class Radio113796$16 implements TrackInfoListener
{
 final Radio113796 radio;
  final AudioItem item;

     Radio113796$16(Radio113796 radio, AudioItem item) {
        this.radio = radio;
       this.item = item;
    }
  @Override
  public final void onTrackInfo (TrackInfo movie) {
              radio.removeDialog (3);
              Radio113796.access$5200 (radio);
              radio.trackInfoTitle = this.item.title;
             // A null TrackInfo still opens the dialog, with artist, album and year set to empty
             // strings so values from an earlier track are not shown.
             if (movie != null) {
                  radio.trackInfoArtist = movie.artist;
                 radio.trackInfoAlbum = movie.album;
                 radio.trackInfoYear = movie.year;
               } else {
                  radio.trackInfoArtist = "";
                  radio.trackInfoAlbum = "";
                  radio.trackInfoYear = "";
               }
              // Shoutcast is cleared on both branches; the title and description always come from
              // the item, not from TrackInfo.
              radio.trackInfoShoutcast = "";
              radio.trackInfoDescription = this.item.description;
              Radio113796.access$5000 (radio);
              radio.showingTrackInfo = true;
              Radio113796.access$5400 (radio);
              radio.showDialog (2);
            }
}
