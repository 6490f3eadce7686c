/*
 * Stream metadata callback that forwards loaded metadata, together with the item it was requested
 * for, to Radio113804, and on error keeps the returned HTML only for error codes -3 and -1.
 */
package com.LorbeTix.MusicSince50;

final class Radio113804$15 implements StreamMetadataLoader.LoadCallback {
    
	final Radio113804 owner;
    final AudioItem item;
    
    Radio113804$15(Radio113804 radio113804, AudioItem audioitem) {
        owner = radio113804;
        item = audioitem;
    }

    @Override
	public final void onLoaded(StreamMetadata metadata) {
        Radio113804.access$3100(owner, item, metadata);
    }

    @Override
	public final void onError(String badHtml, int errorCode) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = badHtml;
        }
    }
}
