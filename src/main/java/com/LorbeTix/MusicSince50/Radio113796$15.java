/*
 * Listener tied to one Radio113796 and one AudioItem: it passes each received metadata value, with
 * that item, to Radio113796.access$3100 and keeps some error HTML on the radio.
 */
package com.LorbeTix.MusicSince50;

final 
class Radio113796$15 implements StreamMetadataReader.Listener
{
 final Radio113796 radio;
  final AudioItem item;

     Radio113796$15(Radio113796 radio, AudioItem item) {
        this.radio = radio;
       this.item = item;
    }
  @Override
  public final void onMetadataReceived (StreamMetadata m) {
      Radio113796.access$3100 (radio, this.item, m);
    }
    
    @Override
    public final void onHtmlReceived (String html, int error) {
        // Only errors -3 and -1 store the HTML in lastBadHtml; any other code, including zero,
        // leaves the previous value in place.
        if (error == -3 || error == -1)
        {
            radio.lastBadHtml = html;
        }
    }
}
