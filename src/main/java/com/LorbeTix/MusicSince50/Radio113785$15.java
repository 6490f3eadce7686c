/*
 * Listens for the result of a metadata fetch for one AudioItem, handing the info and the item to
 * Radio113785.access$3100; on error statuses -3 or -1 it stores the returned HTML in lastBadHtml.
 */
package com.LorbeTix.MusicSince50;

final class Radio113785$15 implements MetadataFetchTask.ResultListener {
	Radio113785$15(Radio113785 this$0, AudioItem audioItem) {
		outer = this$0;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Radio113785.access$3100(outer, item, info);
	}

	@Override
	public final void onError(String html, int status) {
		if (status == -3 || status == -1)
			outer.lastBadHtml = html;
	}

	final Radio113785 outer;
	final AudioItem item;
}
