/*
 * Callback that routes metadata results for one AudioItem back to its Radio242011 owner. Metadata
 * is handed to access$3100, and some errors save their text on the owner.
 */
package com.LorbeTix.MusicSince50;

	final class Radio242011$15
	implements MetadataLoader.LoadCallback
	{

		Radio242011$15(Radio242011 paramRadio242011, AudioItem paramAudioItem)
		{
			owner = paramRadio242011;
			item = paramAudioItem;
		}

		@Override
		public void onStreamMetadata(StreamMetadata streammetadata)
		{
			Radio242011.access$3100(owner, item, streammetadata);
		}

		@Override
		public void onError(String s, int i)
		{
			// Only codes -3 and -1 store the string; any other code is ignored.
			if(i == -3 || i == -1)
				owner.lastBadHtml = s;
		}

		final Radio242011 owner;
		final AudioItem item;
	}
